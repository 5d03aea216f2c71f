// Stand-in for the host platform: the base of every data entity.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    private final DataEntityState state = new DataEntityState();

    public abstract Object getPkValue();

    public DataEntityState getDataEntityState() {
        return state;
    }
}
