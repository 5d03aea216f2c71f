/*
 * One enable state, ENABLE, whose stored code from getValue is "1".
 */
package kd.pmgt.pmbs.common.enums;

public enum EnableEnum {
    ENABLE("1");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
