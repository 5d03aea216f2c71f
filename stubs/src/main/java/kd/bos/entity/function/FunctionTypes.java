// Stand-in for the host platform: the formula editor's function catalogue (groups and functions).
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups keep first-seen order with no duplicates, functions keep insertion order, and
 * serializeToXML writes them in those orders.
 */
public class FunctionTypes {
    private final List<String> functionGroups = new ArrayList<>();
    private final List<FunctionType> functionTypes = new ArrayList<>();

    /** A fresh copy of the common functions, free for the caller to extend. */
    public static FunctionTypes getCommonFuncs() {
        FunctionTypes types = new FunctionTypes();
        types.add("Math", "ABS", "Absolute value");
        types.add("Math", "ROUND", "Round");
        types.add("Text", "CONCAT", "Concatenate");
        types.add("Text", "SUBSTRING", "Substring");
        types.add("Date", "NOW", "Current time");
        types.add("Logic", "IF", "Condition");
        return types;
    }

    /** Adds a function, and its group when new. */
    public void add(String groupId, String id, String name) {
        if (!functionGroups.contains(groupId)) {
            functionGroups.add(groupId);
        }
        functionTypes.add(new FunctionType(id, name, groupId));
    }

    public List<String> getFunctionGroups() {
        return functionGroups;
    }

    public List<FunctionType> getFunctionTypes() {
        return functionTypes;
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes><FunctionGroups>");
        for (String group : types.getFunctionGroups()) {
            xml.append("<FunctionGroup Id=\"").append(group).append("\"/>");
        }
        xml.append("</FunctionGroups><Functions>");
        for (FunctionType f : types.getFunctionTypes()) {
            xml.append("<FunctionType Id=\"").append(f.getId()).append("\" Name=\"").append(f.getName())
                    .append("\" GroupId=\"").append(f.getGroupId()).append("\"/>");
        }
        return xml.append("</Functions></FunctionTypes>").toString();
    }
}
