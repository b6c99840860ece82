/*
 * Tests EntryTreeOperater on the tree entry of a pa_cvprofitschema that is reloaded from
 * cvtree.json before each test. select picks grid rows and creates an operator for them. rows()
 * flattens the entry into "item<parent" strings and checks that seq runs 1, 2, 3 without gaps.
 * Each test applies one or two operations and then asserts the tree shape, the focus, which cells
 * are enabled, or whether the action was refused.
 */
package kd.fi.pa.cost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.example.DataFileLoader;

public class EntryTreeOperaterTest {
    private static final String KEY = "treeentryentity";
    private FormDataModel model;
    private FormView view;

    @Before
    public void load() {
        DataFileLoader.reset();
        DataFileLoader.load(getClass().getResourceAsStream("/cvtree.json"));
        model = new FormDataModel(BusinessDataServiceHelper.loadSingle(9101L, "pa_cvprofitschema"));
        // The view wraps the same model the assertions read, so operations made through the view
        // show up in rows().
        view = new FormView(model);
    }

    private EntryTreeOperater select(int... rows) {
        // Rows are selected on the grid before the operator is created for it.
        view.<TreeEntryGrid>getControl(KEY).selectRows(rows);
        return new EntryTreeOperater(view, KEY);
    }

    /** The rows in order as "item<parent item", with seq checked against the position. */
    private List<String> rows() {
        Map<Long, String> items = new HashMap<>();
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity(KEY)) {
            // Item names are recorded as rows are walked, so a parent must come before its
            // children to be named; a pid with no recorded row prints as an empty parent, as for
            // root rows.
            items.put(row.getLong("id"), row.getString("reportitem"));
            // seq must equal the 1-based position, so an operation that leaves gaps or
            // out-of-order seq fails here.
            assertEquals(rows.size() + 1, row.getInt("seq"));
            rows.add(row.getString("reportitem") + "<" + items.getOrDefault(row.getLong("pid"), ""));
        }
        return rows;
    }

    @Test
    public void uplevelAndDownlevelMoveTheSubtreeAndRelock() {
        select(3).uplevel();
        assertEquals(List.of("a<", "a1<a", "a2<a", "a22<a2", "a21<a", "b<", "c<"), rows());
        // The expected focus ends with 4, the index where a21 now sits after moving up.
        assertArrayEquals(new int[] {0, 4}, view.<TreeEntryGrid>getControl(KEY).getFocus());

        select(6).downlevel();
        assertEquals(List.of("a<", "a1<a", "a2<a", "a22<a2", "a21<a", "b<", "c<b"), rows());
        // Once c moves under b, fixedvalue is locked on b (row 5), which now has a child, and
        // stays editable on c (row 6), which is a leaf.
        assertFalse(view.getEnable(5, "fixedvalue"));
        assertTrue(view.getEnable(6, "fixedvalue"));
    }

    @Test
    public void deletingAParentRemovesItsSubtree() {
        select(2).deleteentry();
        // Deleting the row at index 2 also removes its descendants, leaving four rows.
        assertEquals(List.of("a<", "a1<a", "b<", "c<"), rows());
    }

    @Test
    public void insertAndDownlevelBelowTheThirdLevelAreRefused() {
        // The cancel methods return true when the action is refused; the refused insert also posts
        // the three-level limit message, while row 2 may take an insert and row 5 may move down.
        assertTrue(select(3).cancelInsertentry());
        assertEquals(List.of("报表项目最多支持3层。"), view.getNotifications());
        assertFalse(select(2).cancelInsertentry());
        assertTrue(select(2).cancelDownlevelentity());
        assertFalse(select(5).cancelDownlevelentity());
    }
}
