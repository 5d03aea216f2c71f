// Stand-in for the host platform: an entity's runtime design metadata.
package kd.bos.metadata.entity;

import java.util.Properties;

public class EntityMetadata {
    private final Properties props;

    public EntityMetadata(Properties props) {
        this.props = props;
    }

    public String getDevType() {
        return props.getProperty("devtype", "0");
    }

    public String getAppNumber() {
        return props.getProperty("app");
    }
}
