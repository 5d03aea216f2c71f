// Stand-in for the host platform: the runtime metadata cache.
package kd.bos.entity;

import kd.bos.stub.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Metadata.mainType(number);
    }
}
