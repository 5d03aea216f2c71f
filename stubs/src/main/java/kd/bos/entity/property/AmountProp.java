// Stand-in for the host platform: an amount field property.
package kd.bos.entity.property;

public class AmountProp extends FieldProp {
    public AmountProp(String name, String caption, String tableGroup) {
        super(name, "amount", caption, tableGroup);
    }
}
