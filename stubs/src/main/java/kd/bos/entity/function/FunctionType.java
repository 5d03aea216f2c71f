// Stand-in for the host platform: one function of the formula editor's catalogue.
package kd.bos.entity.function;

public class FunctionType {
    private final String id;
    private final String name;
    private final String groupId;

    public FunctionType(String id, String name, String groupId) {
        this.id = id;
        this.name = name;
        this.groupId = groupId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGroupId() {
        return groupId;
    }
}
