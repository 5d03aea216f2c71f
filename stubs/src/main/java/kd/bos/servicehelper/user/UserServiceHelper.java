// Stand-in for the host platform: user service (from bos_user records).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class UserServiceHelper {

    /** Per user a map user id -> main org id (null when the user or its main org is missing). */
    public static List<Map<Long, Long>> getUserMainOrgId(List<Long> userIds) {
        List<Map<Long, Long>> result = new ArrayList<>();
        for (Long userId : userIds) {
            DynamicObject user = Store.find("bos_user", userId);
            Long org = user == null ? null : Store.key(user.get("mainorg"));
            Map<Long, Long> map = new HashMap<>();
            map.put(userId, org == null || org == 0L ? null : org);
            result.add(map);
        }
        return result;
    }
}
