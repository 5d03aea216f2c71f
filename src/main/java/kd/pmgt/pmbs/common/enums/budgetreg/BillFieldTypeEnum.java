/*
 * Each constant of the registered-bill items carries a display name, a group string ("field" or
 * "operation") and a flag saying whether it is required. getEnumByNumber looks a constant up by
 * its constant name. getEnumsByType filters values() by group and keeps declaration order.
 * getFieldNameByType applies that filter and then maps each constant to its display name.
 */
package kd.pmgt.pmbs.common.enums.budgetreg;

import java.util.ArrayList;
import java.util.List;

/**
 * Budget control dimensions (type "field") and budget deduction actions (type "operation") of a
 * registered bill. The number is the constant's name.
 */
public enum BillFieldTypeEnum {
    PROJECT("项目", "field", true),
    BUDGETTYPE("预算类型", "field", false),
    BUDGET("预算项", "field", true),
    PERIOD("期间", "field", false),
    CURRENCY("币别", "field", false),
    AMOUNT("金额", "field", true),
    BILL_NO("单据编号", "field", false),
    BILL_NAME("单据名称", "field", false),
    CREATOR("创建人", "field", false),
    CREATE_TIME("创建时间", "field", false),
    AUDITOR("审核人", "field", false),
    AUDIT_TIME("审核时间", "field", false),
    CONTRACT("合同", "field", false),
    ENTRYID("分录ID", "field", false),
    TAKE_OPERATION("占用", "operation", false),
    EXEC_OPERATION("执行", "operation", false),
    RETURN_OPERATION("释放占用", "operation", false),
    CLEAR_OPERATION("清除执行", "operation", false),
    TAKEANDEXEC_OPERATION("占用并执行", "operation", false),
    RETURNANDCLEAR_OPERATION("释放并清除", "operation", false);

    private final String name;
    private final String type;
    /**
     * True only for PROJECT, BUDGET and AMOUNT, and false for every operation constant.
     */
    private final boolean necessary;

    BillFieldTypeEnum(String name, String type, boolean necessary) {
        this.name = name;
        this.type = type;
        this.necessary = necessary;
    }

    public String getNumber() {
        return name();
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isNecessary() {
        return necessary;
    }

    /**
     * Matches case-sensitively on the constant name. Unlike valueOf, it returns null for an
     * unknown or null number instead of throwing.
     */
    public static BillFieldTypeEnum getEnumByNumber(String number) {
        for (BillFieldTypeEnum e : values()) {
            if (e.name().equals(number)) {
                return e;
            }
        }
        return null;
    }

    public static List<BillFieldTypeEnum> getEnumsByType(String type) {
        List<BillFieldTypeEnum> list = new ArrayList<>();
        for (BillFieldTypeEnum e : values()) {
            // Calls equals on the constant's type, so a null argument, or any type other than
            // "field" or "operation", yields an empty list.
            if (e.type.equals(type)) {
                list.add(e);
            }
        }
        return list;
    }

    public static List<String> getFieldNameByType(String type) {
        List<String> names = new ArrayList<>();
        // With "operation" this yields the six operation display names in declaration order.
        for (BillFieldTypeEnum e : getEnumsByType(type)) {
            names.add(e.name);
        }
        return names;
    }
}
