// Stand-in for the host platform: a tree node of tree views (a JSON bean).
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String id;
    private String parentid;
    private String text;
    private Object data;
    private List<TreeNode> children;
    private boolean isOpened;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Null until addChild or setChildren is called.
     */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    /** This node or a descendant at most depth levels below it with that id, else null. */
    public TreeNode getTreeNode(String id, int depth) {
        // Depth 0 checks only this node, and depth 1 also checks its children; the search goes
        // depth-first in child order, and the first match wins.
        if (id != null && id.equals(this.id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(id, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
