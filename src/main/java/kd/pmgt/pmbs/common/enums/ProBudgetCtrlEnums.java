/*
 * Two project budget control types, overall and annual, each carrying the lowercase code that
 * getValue returns.
 */
package kd.pmgt.pmbs.common.enums;

public enum ProBudgetCtrlEnums {
    CTRL_OVERALLBUDGET("overall"),
    CTRL_ANNUALBUDGET("annual");

    private final String value;

    ProBudgetCtrlEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
