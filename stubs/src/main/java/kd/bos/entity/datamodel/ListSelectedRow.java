// Stand-in for the host platform: one row picked in a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private String number;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, String number) {
        this.primaryKeyValue = primaryKeyValue;
        this.number = number;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }
}
