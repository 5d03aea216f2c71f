/*
 * The four node kinds of the registered-bill tree, from root to bill. getNumber returns the code
 * that BillListUtil compares with each node's billType.
 */
package kd.pmgt.pmbs.common.enums.budgetreg;

public enum EventBillTreeTypeEnum {
    ROOT("root"),
    CLOUD("cloud"),
    APPLICATION("application"),
    BILL("bill");

    private final String value;

    EventBillTreeTypeEnum(String value) {
        this.value = value;
    }

    public String getNumber() {
        return value;
    }
}
