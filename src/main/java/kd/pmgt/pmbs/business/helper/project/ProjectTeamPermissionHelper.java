package kd.pmgt.pmbs.business.helper.project;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectTeamPermissionHelper {

    /** Id of the permission item with that number, "" if there is none. */
    public static String getPermItemId(String number) {
        DynamicObject item = QueryServiceHelper.queryOne("perm_permitem", "id", new QFilter("number", "=", number).toArray());
        return item == null ? "" : item.getString("id");
    }

    /**
     * Ids of the projects matching the filter in those orgs; with team permission on, only those whose
     * team lists the user or (when includeCreated) that the user created.
     */
    public static Set<Long> loadHasPermProjects(QFilter filter, boolean isTeamPerm, boolean includeCreated, long userId,
            List<Long> orgIds, String app, String entity) {
        Set<Long> teamProjects = new HashSet<>();
        if (isTeamPerm) {
            for (DynamicObject team : QueryServiceHelper.query("pmas_team", "project",
                    new QFilter("memberentry.member", "=", userId).toArray())) {
                teamProjects.add(team.getLong("project"));
            }
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject project : QueryServiceHelper.query("bd_project", "id,creator",
                new QFilter[] {filter, new QFilter("org", "in", orgIds)})) {
            long id = project.getLong("id");
            if (!isTeamPerm || teamProjects.contains(id) || includeCreated && project.getLong("creator") == userId) {
                ids.add(id);
            }
        }
        return ids;
    }
}
