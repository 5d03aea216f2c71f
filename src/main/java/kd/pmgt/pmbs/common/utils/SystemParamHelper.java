package kd.pmgt.pmbs.common.utils;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParamHelper {

    /** The application parameter {@code key} of application {@code app}. */
    public static Object getAppParameter(String key, String app) {
        return SystemParamServiceHelper.getAppParameter(app, key);
    }
}
