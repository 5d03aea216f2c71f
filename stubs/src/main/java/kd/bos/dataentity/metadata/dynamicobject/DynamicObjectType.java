// Stand-in for the host platform: the type of a dynamic object, built from a metadata file.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Properties;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Reads name, alias, app and devtype from a Properties object; a missing name falls back to the
 * type name, and a missing devtype to "0".
 */
public class DynamicObjectType {
    private final String name;
    private final Properties meta;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this(name, new Properties());
    }

    public DynamicObjectType(String name, Properties meta) {
        this.name = name;
        this.meta = meta;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(meta.getProperty("name", name));
    }

    public String getAlias() {
        return meta.getProperty("alias");
    }

    public String getAppNumber() {
        return meta.getProperty("app");
    }

    public String getDevType() {
        return meta.getProperty("devtype", "0");
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }
}
