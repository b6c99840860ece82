// Stand-in for the host platform's API (kd.bos): one form's data model in memory: the form's object
// (e.g. a loaded bill) with its entry rows; rows keep seq = position + 1; nothing is saved. There are
// no change events, so beginInit, endInit and updateCache have nothing to do.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.EntryProp;

/**
 * Entry rows live in the object's own collections. appendEntryRow inserts count rows after
 * afterRow, each with a fresh id. deleteEntryRows removes from the highest index down, so earlier
 * indexes stay valid. Both renumber seq. setValue looks only in top-level entries' fields and
 * throws otherwise.
 */
public class FormDataModel implements IDataModel {

    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormDataModel(DynamicObject data) {
        this.data = data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int[] appendEntryRow(String entryKey, int afterRow, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] added = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            rows.remove(rows.size() - 1);
            row.set("id", DB.genGlobalLongId());
            added[i] = afterRow + 1 + i;
            rows.add(added[i], row);
        }
        renumber(rows);
        return added;
    }

    @Override
    public void setValue(String field, Object value, int row) {
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p)._collectionItemPropertyType.getProperty(field) != null) {
                getEntryRowEntity(p.getName(), row).set(field, value);
                return;
            }
        }
        throw new IllegalArgumentException("no entry field " + field);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entry.remove(sorted[i]);
        }
        renumber(entry);
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /** The entry's current row, -1 when none was set. */
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, -1);
    }
}
