package kd.pmgt.pmbs.common.utils;

import java.util.List;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ProjectPermissionHelper {

    /** The orgs in which the user holds that permission item on the app's entity. */
    public static List<Long> getAllPermOrgsByPermItem(String orgViewType, String userId, String app, String entity,
            String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(Long.parseLong(userId), orgViewType, app, entity, permItemId);
    }
}
