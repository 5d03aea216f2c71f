/*
 * Maps a project's stored budget control type to a ProBudgetCtrlEnums constant.
 */
package kd.pmgt.pmbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;

public class ProBudgetControlHelper {

    /** The project's budget control type, or null. */
    public static ProBudgetCtrlEnums getProjectBudgetControlType(DynamicObject project) {
        // Reads the value from the database by the project's key, so unsaved edits on the passed
        // object are ignored; a project not found gives null.
        DynamicObject stored = QueryServiceHelper.queryOne("bd_project", "budgetctrltype", new QFilter("id", "=", project.getPkValue()).toArray());
        String value = stored == null ? null : stored.getString("budgetctrltype");
        for (ProBudgetCtrlEnums type : ProBudgetCtrlEnums.values()) {
            // A null or unknown value matches no constant, so the method returns null.
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
