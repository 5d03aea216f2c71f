/*
 * Tests the bill-register tree of form pmbs_fieldregister: adding internal bills, and deleting
 * tree nodes and registration rows. Tree nodes are pmbs_structofbill records, field and operation
 * registrations are pmbs_bgcontrolbizreg records, and budget operation rules are pmbs_opbizrule
 * records. The helpers create these records directly in Store, or through
 * OuterBillRegisterService. The tests then click nodes and toolbar items, answer confirmation
 * boxes, and check the last message, the tree rendered as nested text, and which records are left.
 * Deleting a node can take other records with it: its registrations and rules, and an application
 * or cloud that is left empty.
 */
package kd.pmgt.pmbs.formplugin.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormRuntime;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;
import kd.pmgt.pmbs.business.service.budgetreg.OuterBillRegisterService;

class FieldRegisterListDeleteTest {

    private static final String NODE = "pmbs_structofbill";
    private static final String REG = "pmbs_bgcontrolbizreg";
    private static final String RULE = "pmbs_opbizrule";

    @Test
    void addInsideBills() {
        FormView view = open();
        // btnadd opens the bill picker only after node "2" has been clicked.
        view.clickNode("2");
        view.click("btnadd");
        // The picker is a modal, multi-select list of pmbs_addinsidebill, and both of its custom
        // flags are the string "false".
        ListShowParameter list = (ListShowParameter) view.getShownForm();
        assertEquals("pmbs_addinsidebill", list.getBillFormId());
        assertTrue(list.isMultiSelect());
        assertEquals(ShowType.Modal, list.getOpenStyle().getShowType());
        assertEquals("false", list.getCustomParams().get("showExt"));
        assertEquals("false", list.getCustomParams().get("showFormBillByMenuOrder"));

        // Closing the picker with selected rows registers those forms under their application and
        // cloud. Picking pmct_outcontract a second time adds no duplicate.
        view.closeChild(rows("pmct_outcontract", "bd_currency", "pmct_conttype"));
        view.closeChild(rows("pmct_outcontract"));
        assertEquals("单据注册[内部系统[基础服务云[基础资料[币别]],项目云[合同管理[合同类型,支出合同]]],外部系统]", tree(view));
        // The ten stored nodes are exactly the ten nodes rendered in the tree, counting the root,
        // both system nodes, two clouds, two applications and three bills.
        assertEquals(10, Store.select(NODE, null).size());

        // When the selection includes a mapping form and an _ext form, the whole selection is
        // refused with a message asking for an original bill. An unknown form number also throws.
        // In both cases the node count stays at 10.
        KDBizException refused = assertThrows(KDBizException.class, () -> view.closeChild(rows("pmbs_budgetrelationmap", "pmct_outcontract_ext")));
        assertEquals("请选择原单进行注册。", refused.getMessage());
        assertThrows(KDBizException.class, () -> view.closeChild(rows("pmxx_nosuchform")));
        assertEquals(10, Store.select(NODE, null).size());
    }

    @Test
    void deleteNodes() {
        FormView view = open();
        // These three bills are registered through the service, and then the tree is refreshed so
        // their nodes can be clicked.
        register("pmct_outcontract", "pmct_conttype", "bd_currency");
        view.clickItem("barrefresh");
        // pmct_conttype gets a prefab PROJECT registration ("1"); the other registrations are not
        // prefab.
        reg("pmct_conttype", "PROJECT", "1");
        reg("pmct_conttype", "TAKE_OPERATION", "0");
        reg("pmct_outcontract", "TAKE_OPERATION", "0");
        rule("pmct_conttype", "TAKE_OPERATION");
        rule("pmct_outcontract", "TAKE_OPERATION");
        rule("bd_currency", "TAKE_OPERATION");

        // Answering No deletes nothing. The last message is still the confirmation question.
        assertEquals("是否删除选择的单据注册信息？", delete(view, "pmct_outcontract", MessageBoxResult.No));
        assertEquals("根节点不能删除。", delete(view, "ROOT_NODE", MessageBoxResult.Yes));
        assertEquals("该单据为预制数据不能删除。", delete(view, "pmct_conttype", MessageBoxResult.Yes));
        assertEquals("应用下单据拥有字段的单据不能删除。", delete(view, "PMGT", MessageBoxResult.Yes));
        // The three refusals above (root, prefab bill, and the PMGT cloud holding registered
        // bills) leave all three registrations in place.
        assertEquals(3, Store.select(REG, null).size());
        // A refused prefab bill keeps its operation rules.
        assertEquals(Arrays.asList("pmct_conttype:TAKE_OPERATION", "pmct_outcontract:TAKE_OPERATION", "bd_currency:TAKE_OPERATION"), rules());

        // A bill goes with its registrations and operation rules; its application keeps its other bill.
        assertEquals("删除成功。", delete(view, "pmct_outcontract", MessageBoxResult.Yes));
        // Only the pmct_outcontract registration is removed, together with that entity's operation
        // rule.
        assertEquals(2, Store.select(REG, null).size());
        assertEquals(Arrays.asList("pmct_conttype:TAKE_OPERATION", "bd_currency:TAKE_OPERATION"), rules());
        String pmgtOnly = "单据注册[内部系统[项目云[合同管理[合同类型]]],外部系统]";
        // A last bill takes its application and cloud with it.
        delete(view, "bd_currency", MessageBoxResult.Yes);
        assertEquals(pmgtOnly, tree(view));

        // A cloud without registrations goes with its applications and bills.
        register("bd_currency");
        view.clickItem("barrefresh");
        // The BASE cloud has no registrations, so deleting it removes its application and bill.
        delete(view, "BASE", MessageBoxResult.Yes);
        assertEquals(pmgtOnly, tree(view));
        // An application goes with its bills (and its cloud, left empty).
        delete(view, "pmct", MessageBoxResult.Yes);
        assertEquals("单据注册[内部系统,外部系统]", tree(view));

        // A bill takes only its own registrations, not those of another node on the same form.
        register("pmct_outcontract");
        // This is the registration on the registered pmct_outcontract node. The node built next
        // uses the same number and fieldtable, but its parent is 3.
        Object own = reg("pmct_outcontract", "PROJECT", "0");
        DynamicObject outer = Store.newObject(NODE);
        outer.set("number", "pmct_outcontract");
        outer.set("fieldtable", "pmct_outcontract");
        outer.set("billtype", "bill");
        outer.set("parent", 3L);
        DynamicObject other = Store.newObject(REG);
        other.set("fieldtable", "pmct_outcontract");
        other.set("bizunitid", Store.save(outer));
        Object kept = Store.save(other);
        view.clickItem("barrefresh");
        assertEquals("删除成功。", delete(view, "pmct_outcontract", MessageBoxResult.Yes));
        // Only the registration whose bizunitid is the deleted node goes. The one pointing to the
        // other node survives.
        assertNull(Store.find(REG, own));
        assertNotNull(Store.find(REG, kept));
    }

    @Test
    void deleteSelectedRows() {
        FormView view = open();
        // With no bill loaded the toolbar delete refuses. Once a bill is loaded but no rows are
        // selected, it asks for a field instead.
        view.clickItem("bardelete");
        assertEquals("请选择单据。", last(view));
        register("pmct_outcontract");
        Object project = reg("pmct_outcontract", "PROJECT", "0");
        Object amount = reg("pmct_outcontract", "AMOUNT", "0");
        Object take = reg("pmct_outcontract", "TAKE_OPERATION", "0");
        reg("pmct_outcontract", "EXEC_OPERATION", "0");
        rule("pmct_outcontract", "TAKE_OPERATION");
        rule("pmct_outcontract", "EXEC_OPERATION");
        view.clickItem("barrefresh");
        view.clickItem("bardelete");
        assertEquals("请选择字段。", last(view));

        // Rows 0 and 1 are selected. Only row 0 (PROJECT) has a registration.
        view.selectRows("budgetcontrolentry", 0, 1);
        view.clickItem("bardelete");
        assertEquals("是否删除选择的单据注册字段或者操作？", last(view));
        // Answering No keeps all four registrations, so bardelete is clicked again to ask a second
        // time.
        view.answer(MessageBoxResult.No);
        assertEquals(4, Store.select(REG, null).size());
        view.clickItem("bardelete");
        view.answer(MessageBoxResult.Yes);
        assertEquals("删除成功。", last(view));
        assertNull(Store.find(REG, project));
        assertNull(view.getModel().getValue("budgetcontrolpk", 0));
        // After the deletion row 0 has lost its key. Row 5, the AMOUNT row, keeps its
        // registration.
        assertEquals(amount, view.getModel().getValue("budgetcontrolpk", 5));

        ((Tab) view.getControl("tabap")).activeTab("operation");
        view.selectRows("budgetopentity", 0);
        view.clickItem("bardelete");
        view.answer(MessageBoxResult.Yes);
        assertNull(Store.find(REG, take));
        assertEquals(2, Store.select(REG, null).size());
        // Deleting the TAKE_OPERATION registration also deletes that entity's TAKE_OPERATION rule.
        // The EXEC_OPERATION rule stays.
        assertEquals(Arrays.asList("pmct_outcontract:EXEC_OPERATION"), rules());
    }

    /** An empty tree; the host's app catalogue puts app pmct in cloud PMGT and app bd in cloud BASE. */
    private static FormView open() {
        FormRuntime.reset();
        return FormRuntime.open("pmbs_fieldregister");
    }

    private static void register(String... numbers) {
        // Registers the given form numbers through the service, passing "2" as its second
        // argument.
        new OuterBillRegisterService().dealOuterBill(Arrays.asList(numbers), "2");
    }

    /**
     * Saves a registration on the bill node with that number. bizsystemid is the node's parent
     * (its application), and prefab is the string "1" or "0".
     */
    private static Object reg(String bill, String type, String prefab) {
        DynamicObject reg = Store.newObject(REG);
        reg.set("fieldtable", bill);
        reg.set("bizunitid", id(bill));
        reg.set("bizsystemid", Store.find(NODE, id(bill)).getLong("parent"));
        reg.set("type", type);
        reg.set("isprefab", prefab);
        return Store.save(reg);
    }

    /**
     * Every rule made here uses the operation key "submit". Only the budget action differs.
     */
    private static void rule(String entity, String action) {
        DynamicObject rule = Store.newObject(RULE);
        rule.set("entitynumber", entity);
        rule.set("operationkey", "submit");
        rule.set("budgetaction", action);
        Store.save(rule);
    }

    /**
     * Renders each stored rule as entity:action, in the order Store.select returns them.
     */
    private static List<String> rules() {
        return Store.select(RULE, null).stream().map(r -> r.getString("entitynumber") + ":" + r.getString("budgetaction")).collect(Collectors.toList());
    }

    /**
     * Returns the id of the first node with that number. If there is none, get(0) throws.
     */
    private static Long id(String number) {
        return Store.select(NODE, new QFilter("number", "=", number).toArray()).get(0).getLong("id");
    }

    /**
     * Each selected row uses the form number both as its primary key and as its number, which is
     * how the add picker hands back forms.
     */
    private static ListSelectedRowCollection rows(String... numbers) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (String number : numbers) {
            rows.add(new ListSelectedRow(number, number));
        }
        return rows;
    }

    /** Clicks the node, asks to delete it and answers; gives the last message shown. */
    private static String delete(FormView view, String number, MessageBoxResult answer) {
        // The node is clicked by its id turned into a string.
        view.clickNode(String.valueOf(id(number)));
        view.click("btndelete");
        view.answer(answer);
        return last(view);
    }

    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    private static String tree(FormView view) {
        // Renders the first root node of treeviewap as nested text.
        return text(((TreeView) view.getControl("treeviewap")).getNodes().get(0));
    }

    private static String text(TreeNode node) {
        // Only a node with null children is a leaf. A node with an empty child list renders as
        // name[]. Children are joined as [a,b].
        return node.getChildren() == null ? node.getText()
                : node.getText() + node.getChildren().stream().map(FieldRegisterListDeleteTest::text).collect(Collectors.joining(",", "[", "]"));
    }
}
