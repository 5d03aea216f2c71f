// Stand-in for the host platform: a plain field property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String caption;
    private final String tableGroup;

    public FieldProp(String name, String kind, String caption, String tableGroup) {
        this.name = name;
        this.kind = kind;
        this.caption = caption;
        this.tableGroup = tableGroup;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The field kind of the metadata file: text, boolean, decimal, long, date, multilang, amount, currency, basedata. */
    public String getKind() {
        return kind;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(caption == null ? name : caption);
    }

    @Override
    public String getTableGroup() {
        return tableGroup;
    }
}
