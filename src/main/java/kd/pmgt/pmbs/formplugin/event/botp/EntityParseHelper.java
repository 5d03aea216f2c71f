package kd.pmgt.pmbs.formplugin.event.botp;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;

/** Builds the field tree of an entity, as the formula form shows it. */
public class EntityParseHelper {

    private static final String PK = "id";

    /**
     * A root (id = sourceKey, text = the entity's name) with a node per header field (id = key),
     * and a node per entry holding a node per entry field (id = "entry.field"). The primary key
     * comes first when the parameter includes it.
     */
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter, String sourceKey) {
        MainEntityType mainType = parameter.getMainType();
        TreeNode root = new TreeNode("", sourceKey, caption(mainType.getDisplayName(), mainType.getName()));
        if (parameter.isIncludePKField()) {
            root.addChild(new TreeNode(sourceKey, PK, "主键"));
        }
        for (IDataEntityProperty property : mainType.getProperties()) {
            if (property instanceof EntryProp) {
                TreeNode entryNode = new TreeNode(sourceKey, property.getName(), caption(property));
                for (IDataEntityProperty field : ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties()) {
                    if (field instanceof FieldProp) {
                        entryNode.addChild(new TreeNode(property.getName(), property.getName() + "." + field.getName(), caption(field)));
                    }
                }
                root.addChild(entryNode);
            } else if (property instanceof FieldProp && !PK.equals(property.getName())) {
                root.addChild(new TreeNode(sourceKey, property.getName(), caption(property)));
            }
        }
        return root;
    }

    private static String caption(IDataEntityProperty property) {
        return caption(property.getDisplayName(), property.getName());
    }

    private static String caption(LocaleString displayName, String key) {
        return displayName == null || displayName.getLocaleValue() == null ? key : displayName.getLocaleValue();
    }
}
