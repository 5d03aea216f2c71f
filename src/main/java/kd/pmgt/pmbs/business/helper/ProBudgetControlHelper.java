package kd.pmgt.pmbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;

public class ProBudgetControlHelper {

    /** The project's budget control type, or null. */
    public static ProBudgetCtrlEnums getProjectBudgetControlType(DynamicObject project) {
        throw new UnsupportedOperationException("issue 4");
    }
}
