// Stand-in for the host platform: the type of a bill.
package kd.bos.entity;

import java.util.Properties;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name, Properties meta) {
        super(name, meta);
    }
}
