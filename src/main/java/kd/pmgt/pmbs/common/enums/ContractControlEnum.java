/*
 * A single contract control option, NOTCONTROL, whose getValue code is "notcontrol".
 */
package kd.pmgt.pmbs.common.enums;

public enum ContractControlEnum {
    NOTCONTROL("notcontrol");

    private final String value;

    ContractControlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
