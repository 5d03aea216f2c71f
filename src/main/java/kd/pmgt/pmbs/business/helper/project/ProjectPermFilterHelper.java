package kd.pmgt.pmbs.business.helper.project;

public class ProjectPermFilterHelper {

    /** Whether project team permission is on (parameter pmbs.isteamperm). */
    public static boolean getTeamPermSysParam() {
        throw new UnsupportedOperationException("issue 5");
    }
}
