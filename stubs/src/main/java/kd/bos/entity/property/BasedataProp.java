// Stand-in for the host platform: a basedata (reference) field property.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String kind, String baseEntityId, String caption, String tableGroup) {
        super(name, kind, caption, tableGroup);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
