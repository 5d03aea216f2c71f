package kd.pmgt.pmbs.business.helper.project;

import kd.pmgt.pmbs.common.utils.SystemParamHelper;

public class ProjectPermFilterHelper {

    /** Whether project team permission is on (parameter pmbs.isteamperm). */
    public static boolean getTeamPermSysParam() {
        return Boolean.parseBoolean(String.valueOf(SystemParamHelper.getAppParameter("isteamperm", "pmbs")));
    }
}
