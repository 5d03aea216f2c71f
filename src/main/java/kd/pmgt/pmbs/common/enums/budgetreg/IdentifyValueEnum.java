/*
 * Three ways a value can be identified: from a source bill field, as a constant or by formula.
 */
package kd.pmgt.pmbs.common.enums.budgetreg;

public enum IdentifyValueEnum {
    SOURCEBILLFIELD("sourcebillfield"),
    CONSTANT("constant"),
    FORMULA("formula");

    private final String value;

    IdentifyValueEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
