// Stand-in for the host platform: an entry (row collection) property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp implements IDataEntityProperty {
    private final String name;
    private final DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The display name is always the entry's name, and the table group is always null.
     */
    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    @Override
    public String getTableGroup() {
        return null;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
