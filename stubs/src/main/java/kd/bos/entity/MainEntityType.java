// Stand-in for the host platform: the type of a form's main entity.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, Properties meta) {
        super(name, meta);
    }

    /**
     * Entry fields are keyed by their bare name, so a duplicate name keeps the later field.
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof EntryProp) {
                for (IDataEntityProperty entryField : ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties()) {
                    fields.put(entryField.getName(), entryField);
                }
            } else {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
