// Stand-in for the host platform's API (kd.bos): a form's data model, the members the module calls
// (FormDataModel holds it in memory).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    /** Creates count new rows (with new ids) after row afterRow (-1: at the top); returns their rows. */
    int[] appendEntryRow(String entryKey, int afterRow, int count);

    /** Sets a field of entry row row, in the entry that has the field. */
    void setValue(String field, Object value, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void beginInit();

    void endInit();

    void updateCache();

    void setEntryCurrentRowIndex(String entryKey, int row);
}
