/*
 * Reads pmbs_structofbill records and links them into a TreeNode tree, with lookups over that
 * tree. getUserBillTree queries every record in number order and builds one node per record, keyed
 * by its id as a string. It then attaches each node to its parent's node. getFirstBillNode walks
 * that result depth-first for the first node whose data map marks it as a bill.
 * queryFieldTableByID fetches one record with its fieldtable column, which the tree query does not
 * load.
 */
package kd.pmgt.pmbs.common.tree;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.budgetreg.EventBillTreeTypeEnum;

/**
 * The tree of registered bills (pmbs_structofbill): root, inside/outer nodes, clouds, applications
 * and bills.
 */
public class BillListUtil {

    private static final String ENTITY = "pmbs_structofbill";

    /** All structure records as a tree (children in number order), or null when there is no root. */
    public TreeNode getUserBillTree() {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY,
                "id,number,name,billtype,parent,isfromouter,formulajson,controltarget,initstatus", null, "number asc");
        // LinkedHashMap keeps query order, so children are added in number order and the first
        // root candidate met is the lowest-numbered one.
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            String id = String.valueOf(row.getLong("id"));
            long parent = row.getLong("parent");
            // A parent of 0 becomes an empty parent id, and only a node with an empty parent id
            // can be chosen as root in the linking loop.
            TreeNode node = new TreeNode(parent == 0L ? "" : String.valueOf(parent), id, row.getString("name"));
            Map<String, String> data = new HashMap<>();
            data.put("id", id);
            data.put("number", row.getString("number"));
            data.put("billType", row.getString("billtype"));
            data.put("isFromOuter", row.getString("isfromouter"));
            String formulaJson = row.getString("formulajson");
            // A null formula is stored as an empty string so the data map never holds null for it;
            // the other columns are copied as read.
            data.put("formulajson", formulaJson == null ? "" : formulaJson);
            data.put("controltarget", row.getString("controltarget"));
            data.put("initstatus", row.getString("initstatus"));
            node.setData(data);
            nodes.put(id, node);
        }
        TreeNode root = null;
        for (TreeNode node : nodes.values()) {
            // A node whose parent id matches no fetched record is neither attached nor chosen as
            // root, so it does not appear in the result. When several records have parent 0, only
            // the first becomes the root and the others are left out.
            TreeNode parent = nodes.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            } else if (root == null && node.getParentid().isEmpty()) {
                root = node;
            }
        }
        return root;
    }

    /** The first bill node in depth-first order, or null. */
    public static TreeNode getFirstBillNode(TreeNode root) {
        if (root == null) {
            return null;
        }
        Object data = root.getData();
        // The data is the map that getUserBillTree sets. A node with other data or a non-bill type
        // is skipped, and its children are then searched in order.
        if (data instanceof Map && EventBillTreeTypeEnum.BILL.getNumber().equals(((Map<?, ?>) data).get("billType"))) {
            return root;
        }
        if (root.getChildren() != null) {
            for (TreeNode child : root.getChildren()) {
                TreeNode found = getFirstBillNode(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The structure record with that id (id, number, name, billtype, parent, fieldtable), or null. */
    public DynamicObject queryFieldTableByID(Long id) {
        return QueryServiceHelper.queryOne(ENTITY, "id,number,name,billtype,parent,fieldtable",
                new QFilter[] { new QFilter("id", "=", id) });
    }
}
