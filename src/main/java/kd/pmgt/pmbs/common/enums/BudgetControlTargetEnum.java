/*
 * Three budget control targets, occupy, use or both, each carrying the lowercase code that
 * getValue returns.
 */
package kd.pmgt.pmbs.common.enums;

public enum BudgetControlTargetEnum {
    BUDGETOCCUPY("occupy"),
    BUDGETUSE("use"),
    BUDGETOCCUPYANDUSE("occupyanduse");

    private final String value;

    BudgetControlTargetEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
