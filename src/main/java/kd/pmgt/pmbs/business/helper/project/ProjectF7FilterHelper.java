/*
 * Builds the project selection filter and looks up project ids by org for project pickers.
 */
package kd.pmgt.pmbs.business.helper.project;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class ProjectF7FilterHelper {

    /** Enabled, audited projects. */
    public static QFilter getProjectQFilter() {
        // Both conditions must hold: the project is enabled and in the checked status.
        return new QFilter("enable", "=", EnableEnum.ENABLE.getValue()).and("status", "=", StatusEnum.CHECKED.getValue());
    }

    /** Ids of the projects of those orgs that come from another cloud than pmgt. */
    public static Set<Long> getOtherCloudProjectIdList(List<Long> orgIds) {
        // Selects projects in any of the orgs whose sourcecloud is not pmgt; the LinkedHashSet
        // keeps query order and drops repeated ids.
        QFilter filter = new QFilter("org", "in", orgIds).and("sourcecloud", "!=", "pmgt");
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject project : QueryServiceHelper.query("bd_project", "id", filter.toArray())) {
            ids.add(project.getLong("id"));
        }
        return ids;
    }
}
