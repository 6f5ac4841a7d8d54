// Stand-in of the host platform's API (kd.bos.*), not the host: what a form's data model offers; the
// stand-in's model is AbstractFormDataModel.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    void setDataEntity(DynamicObject data);

    DynamicObjectType getDataEntityType();

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void focus(String key, int row);

    DynamicObjectCollection getEntryEntity(String key);

    void updateEntryCache(DynamicObjectCollection rows);

    int getEntryRowCount(String key);

    DynamicObject getEntryRowEntity(String key, int row);

    int createNewEntryRow(String key);

    int[] batchCreateNewEntryRow(String key, int count);

    void deleteEntryData(String key);

    void deleteEntryRow(String key, int row);

    void moveEntryRowDown(String key, int row);

    int getEntryCurrentRowIndex(String key);

    void setEntryCurrentRowIndex(String key, int row);

    void beginInit();

    void endInit();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void updateCache();

    kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String key);
}
