// Stand-in for the host platform: loader of the business-cloud conversion functions.
package kd.bos.entity.botp.runtime;

import kd.bos.entity.function.FunctionTypes;

public class ConvertFuncLoader {

    public static FunctionTypes loadBizCloudFuncTypes() {
        FunctionTypes types = new FunctionTypes();
        types.add("BizCloud", "GetSrcEntityNumber", "Source entity number");
        types.add("BizCloud", "GetSrcBillId", "Source bill id");
        return types;
    }
}
