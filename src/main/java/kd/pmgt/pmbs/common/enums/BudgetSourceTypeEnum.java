/*
 * Two budget source types, OUT and TOTAL, whose getValue code is the same as the constant's own
 * name.
 */
package kd.pmgt.pmbs.common.enums;

public enum BudgetSourceTypeEnum {
    OUT("OUT"),
    TOTAL("TOTAL");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
