// Stand-in for the host platform: the grid showing an entry, with its selected rows.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }
}
