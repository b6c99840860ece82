// Stand-in for the host platform's API (kd.bos): a tree entry grid with nothing drawn: the selected
// rows, the focused row with the parent row passed with it, and the rows expanded.
package kd.bos.form.control;

import java.util.Set;
import java.util.TreeSet;

public class TreeEntryGrid {

    private int[] selectRows = new int[0];
    private int[] focus = {-1, -1};
    private final Set<Integer> expanded = new TreeSet<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }

    /** Focuses row under parentRow. */
    public void focus(int parentRow, int row) {
        focus = new int[] {parentRow, row};
    }

    /** {parent row, row} of the last focus, {-1, -1} before any. */
    public int[] getFocus() {
        return focus;
    }

    /** Expands the given rows; a number that is no grid row (below 0) expands nothing. */
    public void expand(int... rows) {
        for (int row : rows) {
            if (row >= 0) {
                expanded.add(row);
            }
        }
    }

    public Set<Integer> getExpandedRows() {
        return expanded;
    }
}
