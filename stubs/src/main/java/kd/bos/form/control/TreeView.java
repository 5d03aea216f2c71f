// Stand-in for the host platform: a tree control with its nodes and focused node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public TreeView(String key) {
        super(key);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void updateNode(TreeNode node) {
        nodes.replaceAll(n -> Objects.equals(n.getId(), node.getId()) ? node : n);
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
    }

    /** Clicks the node: it gets the focus, then the tree listeners are told. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
        TreeNodeEvent event = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(listeners)) {
            listener.treeNodeClick(event);
        }
    }

    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
