// Stand-in for the host platform: the type of a basedata entity.
package kd.bos.entity;

import java.util.Properties;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name, Properties meta) {
        super(name, meta);
    }
}
