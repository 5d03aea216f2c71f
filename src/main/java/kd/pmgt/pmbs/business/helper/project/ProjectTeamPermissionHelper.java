package kd.pmgt.pmbs.business.helper.project;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class ProjectTeamPermissionHelper {

    public static String getPermItemId(String number) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static Set<Long> loadHasPermProjects(QFilter filter, boolean isTeamPerm, boolean includeCreated, long userId,
            List<Long> orgIds, String app, String entity) {
        throw new UnsupportedOperationException("issue 5");
    }
}
