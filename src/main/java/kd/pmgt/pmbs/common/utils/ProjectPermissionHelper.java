package kd.pmgt.pmbs.common.utils;

import java.util.List;

public class ProjectPermissionHelper {

    public static List<Long> getAllPermOrgsByPermItem(String orgViewType, String userId, String app, String entity,
            String permItemId) {
        throw new UnsupportedOperationException("issue 5");
    }
}
