// Stand-in for the host platform: the data model of a form as plug-ins see it.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void deleteEntryData(String entryKey);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    void updateEntryCache(DynamicObjectCollection rows);

    void beginInit();

    void endInit();
}
