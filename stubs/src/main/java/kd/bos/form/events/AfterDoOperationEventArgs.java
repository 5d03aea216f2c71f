// Stand-in for the host platform: an operation that has run.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.FormOperate;

public class AfterDoOperationEventArgs extends EventObject {
    public AfterDoOperationEventArgs(FormOperate source) {
        super(source);
    }

    public String getOperateKey() {
        return ((FormOperate) getSource()).getOperateKey();
    }
}
