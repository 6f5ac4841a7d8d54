// Stand-in of the host platform's API (kd.bos.*), not the host: a form model that can create entry rows in one batch; IDataModel (the stand-in's one model class)
// implements it.
package kd.bos.entity.datamodel;

public interface AbstractFormDataModel {
    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);

    void deleteEntryData(String key);

    void beginInit();

    void endInit();
}
