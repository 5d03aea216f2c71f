// Stand-in for the host platform: one record that references a base data record.
package kd.bos.basedataref;

public class BaseDataRefenceKey {
    private final String refEntityNumber;
    private final Object refPk;

    public BaseDataRefenceKey(String refEntityNumber, Object refPk) {
        this.refEntityNumber = refEntityNumber;
        this.refPk = refPk;
    }
}
