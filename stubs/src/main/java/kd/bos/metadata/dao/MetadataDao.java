// Stand-in for the host platform: design metadata lookup (one metadata file per number; id = number).
package kd.bos.metadata.dao;

import java.util.Properties;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.stub.Metadata;

public class MetadataDao {

    public static boolean checkNumber(String number) {
        return number != null && Metadata.exists(number);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return checkNumber(number) ? number : null;
    }

    public static EntityMetadata readRuntimeMeta(String id, MetaCategory category) {
        Properties props = id == null ? null : Metadata.read(id);
        return props == null ? null : new EntityMetadata(props);
    }
}
