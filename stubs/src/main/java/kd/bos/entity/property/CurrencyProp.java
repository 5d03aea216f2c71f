// Stand-in for the host platform: a currency field property.
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {
    public CurrencyProp(String name, String baseEntityId, String caption, String tableGroup) {
        super(name, "currency", baseEntityId == null ? "bd_currency" : baseEntityId, caption, tableGroup);
    }
}
