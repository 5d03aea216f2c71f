// Stand-in for the host platform: the data model of an open form over its data entity.
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

/**
 * Holds one form's data object and maps each entry field to its entry, so a key alone picks the
 * head or the current row of that field's entry. setValue turns a basedata value given as a key
 * into a copy of the stored record, or null when none is found. It tells the view of a change only
 * when the value differs and no beginInit is open. getDataEntity ignores its flag and returns the
 * same object either way.
 */
public class DataModel implements IDataModel {
    private final FormView view;
    private final DynamicObject data;
    private final Map<String, String> entryOfField = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;

    DataModel(FormView view, DynamicObject data, Properties meta) {
        this.view = view;
        this.data = data;
        for (String entry : Metadata.list(meta, "entries")) {
            for (String field : Metadata.list(meta, entry + ".fields")) {
                entryOfField.put(field, entry);
            }
        }
    }

    /** The field's property, or a plain text one when the type does not declare it. */
    IDataEntityProperty property(String key) {
        DynamicObjectType type = data.getDataEntityType();
        IDataEntityProperty property = type instanceof MainEntityType ? ((MainEntityType) type).getAllFields().get(key) : null;
        return property != null ? property : new FieldProp(key, "text", null, null);
    }

    void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOfField.get(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private Object read(DynamicObject obj, String key) {
        return property(key) instanceof BasedataProp ? obj.getDynamicObject(key) : obj.get(key);
    }

    private int rowOf(String key) {
        String entry = entryOfField.get(key);
        return entry == null ? 0 : getEntryCurrentRowIndex(entry);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, rowOf(key));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : read(target, key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, rowOf(key));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        if (target == null) {
            throw new IndexOutOfBoundsException("No row " + row + " for " + key);
        }
        IDataEntityProperty property = property(key);
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            Long pk = Store.key(value);
            DynamicObject stored = pk == null || pk == 0L ? null : Store.find(((BasedataProp) property).getBaseEntityId(), pk);
            value = stored == null ? null : stored.copy();
        }
        Object old = read(target, key);
        target.set(key, value);
        if (initDepth == 0 && !same(old, value)) {
            view.propertyChanged(new PropertyChangedArgs(property, new ChangeData[] { new ChangeData(row, old, value) }));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(Store.key(a), Store.key(b));
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** The row last selected while it exists, else the first row, else -1. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        int count = getEntryRowCount(entryKey);
        return row != null && row >= 0 && row < count ? row : (count > 0 ? 0 : -1);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** The rows are the data entity's own, so there is no separate cache to refresh. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }
}
