// Stand-in for the host platform: user rights (from bos_user and perm_userpermorg records).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        return user != null && user.getBoolean("superuser");
    }

    public static boolean isAdminUser(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        return user != null && user.getBoolean("adminuser");
    }

    /** The org of each perm_userpermorg row granting that user the item on that app and entity. */
    public static List<Long> getAllPermOrgs(long userId, String orgViewType, String appId, String entityNumber, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId)
                .and("entity", "=", entityNumber).and("permitem", "=", permItemId);
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : Store.select("perm_userpermorg", filter.toArray())) {
            Long org = Store.key(row.get("org"));
            if (org != null && !orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return orgs;
    }
}
