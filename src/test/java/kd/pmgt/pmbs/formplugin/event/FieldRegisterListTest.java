/*
 * Tests the read, edit and save cycle of form pmbs_fieldregister for a single bill. This covers
 * tree focus, the six dimension field rows and six operation rows, and an edit lock shared between
 * views and users. It also covers the field, operation, formula and default-value pickers, and
 * save validation together with the registrations and rules that a save writes. open() builds a
 * cloud, then an application, then a bill in Store before opening the form, and keeps the
 * application and bill ids in fields. The helpers save registrations, rules and base data
 * directly, and drive the view through node clicks, row selections and child-form closes.
 * save(view) expects the save click to throw and returns the exception message.
 */
package kd.pmgt.pmbs.formplugin.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormRuntime;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;

class FieldRegisterListTest {

    private static final String FORM = "pmbs_fieldregister";
    private static final String NODE = "pmbs_structofbill";
    private static final String REG = "pmbs_bgcontrolbizreg";
    private static final String RULE = "pmbs_opbizrule";
    private static final String FIELDS = "budgetcontrolentry";
    private static final String OPS = "budgetopentity";

    /**
     * Set by open(); both picked() and the assertions read them, so every test calls open() first.
     */
    private Long app;
    private Long bill;

    @Test
    void openClickEditLockExitAndRefresh() {
        FormView view = open();
        TreeView tree = view.getControl("treeviewap");
        // On open, the bill is found in the tree, given focus and loaded.
        assertNotNull(tree.getNodes().get(0).getTreeNode(bill.toString(), 4));
        assertEquals(bill.toString(), tree.getTreeState().getFocusNodeId());
        assertEquals(Arrays.asList("项目*", "预算类型", "预算项*", "期间", "币别", "金额*"), column(view, FIELDS, "budgetcontroldimname"));
        assertEquals(6, view.getModel().getEntryRowCount(OPS));
        // The form opens read-only: save is disabled and edit is enabled.
        assertFalse(view.isEnabled("barsave"));
        assertTrue(view.isEnabled("baredit"));

        // These registrations are added after the bill was loaded, so they show up only when the
        // bill is clicked again.
        Object project = reg(bill, "PROJECT", "project");
        Object take = reg(bill, "TAKE_OPERATION", "submit");
        view.clickNode(app.toString());
        // Clicking the application node empties both entries.
        assertEquals(0, view.getModel().getEntryRowCount(FIELDS) + view.getModel().getEntryRowCount(OPS));
        view.clickNode(bill.toString());
        // The PROJECT registration fills field row 0 and the TAKE_OPERATION registration fills
        // operation row 0.
        assertEquals(project, view.getModel().getValue("budgetcontrolpk", 0));
        assertEquals("project", view.getModel().getValue("sourcefieldnumber", 0));
        assertEquals(take, view.getModel().getValue("budgetoppk", 0));

        // Two users are stored. Switching RequestContext's current user lets each view act as one
        // of them.
        long zhang = basedata("bos_user", "张三");
        long li = basedata("bos_user", "李四");
        RequestContext.get().setCurrUserId(zhang);
        view.clickItem("baredit");
        assertTrue(view.isEnabled("barsave"));
        assertFalse(view.isEnabled("baredit"));
        RequestContext.get().setCurrUserId(li);
        Long second = node("收入合同", "pmct_incontract", app, "bill");
        FormView other = FormRuntime.open(FORM);
        other.clickNode(bill.toString());
        other.clickItem("baredit");
        // The second user's edit of the locked bill is refused with a message naming the first
        // user, and that view stays read-only.
        assertEquals("张三正在PC端编辑该记录，请稍后再试或联系系统管理员。", last(other));
        assertFalse(other.isEnabled("barsave"));
        RequestContext.get().setCurrUserId(zhang);
        // Exiting edit mode releases the lock, so the second user can now take it.
        view.clickItem("barexit");
        RequestContext.get().setCurrUserId(li);
        other.clickItem("baredit");
        assertTrue(other.isEnabled("barsave"));
        // Switching to another bill leaves the page read-only and gives up the first bill's lock.
        other.clickNode(second.toString());
        assertFalse(other.isEnabled("barsave"));
        RequestContext.get().setCurrUserId(zhang);
        // The first user can lock the bill again, which shows the other view let go of it when it
        // switched bills.
        view.clickItem("baredit");
        assertTrue(view.isEnabled("barsave"));

        // Refresh: the tree is read again (a new first bill) and that bill is loaded, read-only.
        Long first = node("收款申请", "pmct_incomeapply", app, "bill");
        // The other view is on the application node when it refreshes. Focus still moves to the
        // newly created bill.
        other.clickNode(app.toString());
        other.clickItem("barrefresh");
        assertEquals(first.toString(), ((TreeView) other.getControl("treeviewap")).getTreeState().getFocusNodeId());
        assertEquals(6, other.getModel().getEntryRowCount(FIELDS));
        // The new bill has no registrations, so its six field rows have no key, and the form stays
        // read-only.
        assertNull(other.getModel().getValue("budgetcontrolpk", 0));
        assertFalse(other.isEnabled("barsave"));
    }

    @Test
    void pickersAndFormulas() {
        FormView view = open();
        IDataModel model = view.getModel();
        view.clickNode(app.toString());
        // Add needs a bill node. With the application selected it only shows a message.
        view.clickItem("baradd");
        assertEquals("请先选择一个单据。", last(view));
        view.clickNode(bill.toString());
        view.selectRows(FIELDS, 5);
        view.clickItem("baradd");
        assertEquals("pmbs_eventfield", view.getShownForm().getFormId());
        // The field picker receives the application and bill ids as strings, isFromOuter "false"
        // and formtype "field".
        assertEquals(map("application", app.toString(), "bill", bill.toString(), "isFromOuter", "false", "formtype", "field"),
                view.getShownForm().getCustomParams());
        // The picked name goes into sourcefieldname and the longnumber into sourcefieldnumber.
        // Picking a field also enables save.
        view.closeChild(picked("field", "合同金额", "amount"));
        assertEquals("合同金额", model.getValue("sourcefieldname", 5));
        assertEquals("amount", model.getValue("sourcefieldnumber", 5));
        assertTrue(view.isEnabled("barsave"));
        pick(view, 0, "project");
        assertEquals("project", model.getValue("sourcefieldnumber", 0));
        // Clearing the name also clears the number.
        model.setValue("sourcefieldname", null, 0);
        assertNull(model.getValue("sourcefieldnumber", 0));

        view.selectRows(OPS, 1);
        view.click("bizopname");
        // The operation picker gets the same ids, without isFromOuter.
        assertEquals(map("application", app.toString(), "bill", bill.toString(), "formtype", "operation"), view.getShownForm().getCustomParams());
        view.closeChild(picked("operation", "审核", "audit"));
        assertEquals("audit", model.getValue("bizopnumber", 1));
        model.setValue("bizopname", null, 1);
        assertNull(model.getValue("bizopnumber", 1));

        // The condition formula editor receives the bill's entity number, a field tree that
        // includes list-entry fields, and function types that include GetSrcEntityNumber.
        view.click("formulatranslation");
        assertEquals("botp_formula", view.getShownForm().getFormId());
        Map<String, Object> params = view.getShownForm().getCustomParams();
        assertEquals("pmct_outcontract", params.get("entitynumber"));
        assertTrue(params.get("treenodes").toString().contains("listmodelentry.itemamount"));
        assertTrue(params.get("functiontypes").toString().contains("GetSrcEntityNumber"));
        String condition = formula("amount > 100 AND listmodelentry.itemamount > 0", "条件");
        view.closeChild(condition);
        assertEquals(condition, model.getValue("formulajson"));
        // The condition translation is built from the expression by replacing field keys with
        // captions: amount becomes 合同金额 and listmodelentry.itemamount becomes 清单金额. The
        // description "条件" is not used.
        assertEquals("合同金额 > 100 AND 清单金额 > 0", model.getValue("formulatranslation"));

        view.selectRows(FIELDS, 5);
        view.click("fieldformulatranslation");
        // The row's field formula editor does not offer GetSrcEntityNumber.
        assertFalse(view.getShownForm().getCustomParams().get("functiontypes").toString().contains("GetSrcEntityNumber"));
        String fieldFormula = formula("amount * 2", "两倍合同金额");
        view.closeChild(fieldFormula);
        assertEquals(fieldFormula, model.getValue("fieldformula", 5));
        assertEquals("两倍合同金额", model.getValue("fieldformulatranslation", 5));
        // Closed with nothing, the field formula editor clears that row's formula, not the condition.
        view.click("fieldformulatranslation");
        view.closeChild(null);
        assertNull(model.getValue("fieldformula", 5));
        assertNull(model.getValue("fieldformulatranslation", 5));
        assertEquals(condition, model.getValue("formulajson"));
    }

    @Test
    void defaultValuesAndMarks() {
        FormView view = open();
        IDataModel model = view.getModel();
        view.selectRows(FIELDS, 1);
        // Row 1 uses the budget type picker. IN is shown as 收入, and a second close with OUT
        // replaces it with 支出.
        view.click("defaultvaluetranslation");
        assertEquals("pmbs_budgettype", view.getShownForm().getFormId());
        view.closeChild("IN");
        assertEquals("收入", model.getValue("defaultvaluetranslation", 1));
        view.closeChild("OUT");
        assertEquals("支出", model.getValue("defaultvaluetranslation", 1));
        // Row, list entity, whether only enabled records are listed.
        Object[][] lists = { { 0, "bd_project", 1 }, { 2, "pmbs_budgetitem", 1 }, { 3, "bd_period", 0 }, { 4, "bd_currency", 0 } };
        Long currency = null;
        for (Object[] list : lists) {
            Long pk = basedata((String) list[1], "名称" + list[0]);
            currency = pk;
            view.selectRows(FIELDS, (int) list[0]);
            view.click("defaultvaluetranslation");
            ListShowParameter shown = (ListShowParameter) view.getShownForm();
            assertEquals(list[1], shown.getBillFormId());
            // The expected filter count is 1 for project and budget item and 0 for period and
            // currency.
            assertEquals(list[2], shown.getListFilterParameter().getQFilters().size());
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            rows.add(new ListSelectedRow(pk));
            view.closeChild(rows);
            assertEquals("名称" + list[0], model.getValue("defaultvaluetranslation", (int) list[0]));
            // The stored default value is formula JSON whose expression is the chosen primary key
            // as text.
            assertEquals(pk.toString(), expression(model.getValue("defaultvalue", (int) list[0])));
        }
        view.selectRows(FIELDS, 5);
        // On the amount row, typed text becomes the default expression unchanged.
        model.setValue("defaultvaluetranslation", "500", 5);
        assertEquals("500", expression(model.getValue("defaultvalue", 5)));

        model.setValue("controltarget", "use");
        // Control target "use" makes period required; "occupy" does not.
        assertEquals("期间*", model.getValue("budgetcontroldimname", 3));
        model.setValue("controltarget", "occupy");
        assertEquals("期间", model.getValue("budgetcontroldimname", 3));
        Long mapping = basedata("pmbs_budgetmapping", "映射");
        model.setValue("budgetmapping", mapping, 0);
        // A budget mapping is refused on the project row and kept on the budget item row.
        assertNull(model.getValue("budgetmapping", 0));
        model.setValue("budgetmapping", mapping, 2);
        assertNotNull(model.getValue("budgetmapping", 2));

        view.clickItem("barsave");
        // The currency is renamed after the save. Reloading the bill shows 人民币, so list-based
        // translations are rebuilt from the stored key, while row 1 keeps 支出.
        Store.find("bd_currency", currency).set("name", "人民币");
        view.clickNode(bill.toString());
        assertEquals(Arrays.asList("名称0", "支出", "名称2", "名称3", "人民币", "500"), column(view, FIELDS, "defaultvaluetranslation"));
    }

    @Test
    void saveChecksRollbackAndWrites() {
        FormView view = open();
        IDataModel model = view.getModel();
        // This is another node with the same form number, under node 3. Its TAKE_OPERATION
        // registration uses submit.
        Long otherBill = node("支出合同", "pmct_outcontract", 3L, "bill");
        reg(otherBill, "TAKE_OPERATION", "submit");
        Object project = reg(bill, "PROJECT", "project");
        Object currency = reg(bill, "CURRENCY", "currency");
        // The old EXEC rule on pmct_outcontract should be replaced by the save. The incontract
        // rule should stay untouched.
        rule("pmct_outcontract", "old", "EXEC_OPERATION");
        rule("pmct_incontract", "submit", "TAKE_OPERATION");
        view.clickNode(bill.toString());
        assertEquals("请选择控制目标。", save(view));

        model.setValue("controltarget", "use");
        // Under "use", a save with no budget item, period or amount is refused, and the node's
        // control target stays unset.
        assertEquals("维度映射：预算项、期间、金额为必填项，请配置对应字段。", save(view));
        assertNull(Store.find(NODE, bill).get("controltarget"));
        // Under "occupy" period is not required, so only budget item (with a mapping) and amount
        // are filled in.
        model.setValue("controltarget", "occupy");
        pick(view, 2, "billname");
        model.setValue("budgetmapping", basedata("pmbs_budgetmapping", "映射"), 2);
        pick(view, 5, "amount");
        // Each entry gives a row, a wrong field and the message expected for it. Every wrong value
        // is tested alone and then the good field and mapping are put back.
        Object[][] wrongs = { { 0, "currency", "配置的项目维度不是项目号，请重新填写。" }, { 4, "amount", "配置的币别维度不是币别，请重新填写。" },
                { 5, "billno", "配置的金额维度不是金额，请重新填写。" }, { 2, "billname", "配置的预算项维度字段类型不是项目预算项时，需填写预算映射维度。" } };
        for (Object[] wrong : wrongs) {
            int row = (int) wrong[0];
            String good = (String) model.getValue("sourcefieldnumber", row);
            Object mapping = model.getValue("budgetmapping", row);
            pick(view, row, (String) wrong[1]);
            // The mapping is cleared so that the budget-item check is reached for billname.
            model.setValue("budgetmapping", null, row);
            assertEquals(wrong[2], save(view));
            pick(view, row, good);
            model.setValue("budgetmapping", mapping, row);
        }
        opPick(view, 1, "提交", "submit");
        // Operation row 1 (EXEC) mapped to submit clashes with the other node's submit, which is
        // mapped to TAKE.
        assertEquals("“支出合同”单据“提交”操作存在多个映射不同“预算扣减动作”的配置，请修改。", save(view));
        // The refused saves leave the three registrations and the empty control target as they
        // were.
        assertEquals(3, Store.select(REG, null).size());
        assertNull(Store.find(NODE, bill).get("controltarget"));

        opPick(view, 0, "提交", "submit");
        opPick(view, 1, "审核", "audit");
        view.selectRows(FIELDS, 4);
        // The currency field is cleared, so the save deletes the CURRENCY registration.
        model.setValue("sourcefieldname", null, 4);
        view.click("formulatranslation");
        String condition = formula("amount > 0", "有金额");
        view.closeChild(condition);
        view.clickItem("barsave");
        assertEquals("保存成功。", last(view));
        DynamicObject node = Store.find(NODE, bill);
        assertEquals("occupy", node.getString("controltarget"));
        assertEquals(condition, node.getString("formulajson"));
        assertEquals("合同金额 > 0", model.getValue("formulatranslation"));
        assertNull(Store.find(REG, currency));
        // The existing PROJECT registration is updated in place: it keeps its key and takes the
        // picked field as its alias.
        assertEquals("project", Store.find(REG, project).getString("fieldalias"));
        assertEquals(Arrays.asList("PROJECT:project", "BUDGET:billname", "AMOUNT:amount", "TAKE_OPERATION:submit", "EXEC_OPERATION:audit"),
                Store.select(REG, new QFilter("bizunitid", "=", bill).toArray()).stream()
                        .map(r -> r.getString("type") + ":" + r.getString("number")).collect(Collectors.toList()));
        // The rules for pmct_outcontract are rewritten from the operation rows. The incontract
        // rule stays.
        assertEquals(Arrays.asList("pmct_incontract:submit:TAKE_OPERATION", "pmct_outcontract:submit:TAKE_OPERATION", "pmct_outcontract:audit:EXEC_OPERATION"),
                Store.select(RULE, null).stream().map(r -> r.getString("entitynumber") + ":" + r.getString("operationkey") + ":" + r.getString("budgetaction"))
                        .collect(Collectors.toList()));
        assertFalse(view.isEnabled("barsave"));
        assertTrue(view.isEnabled("baredit"));
        // The existing row keeps its registration key, and the new operation row is given one.
        assertEquals(project, model.getValue("budgetcontrolpk", 0));
        assertNotNull(model.getValue("budgetoppk", 1));
    }

    /** A bill node pmct_outcontract under the application pmct under a cloud under INSIDE_NODE. */
    private FormView open() {
        FormRuntime.reset();
        Long cloud = node("项目云", "PMGT", 2L, "cloud");
        app = node("合同管理", "pmct", cloud, "application");
        bill = node("支出合同", "pmct_outcontract", app, "bill");
        return FormRuntime.open(FORM);
    }

    /**
     * fieldtable is set to the number only for bill nodes; for clouds and applications it is null.
     */
    private static Long node(String name, String number, Long parent, String type) {
        DynamicObject node = Store.newObject(NODE);
        node.set("name", name);
        node.set("number", number);
        node.set("parent", parent);
        node.set("billtype", type);
        node.set("fieldtable", "bill".equals(type) ? number : null);
        return (Long) Store.save(node);
    }

    /**
     * Every registration here names pmct_outcontract as its fieldtable, whatever its bizunitid is.
     */
    private static Object reg(Long bizUnit, String type, String number) {
        DynamicObject reg = Store.newObject(REG);
        reg.set("fieldtable", "pmct_outcontract");
        reg.set("bizunitid", bizUnit);
        reg.set("type", type);
        reg.set("number", number);
        return Store.save(reg);
    }

    private static void rule(String entity, String operation, String action) {
        DynamicObject rule = Store.newObject(RULE);
        rule.set("entitynumber", entity);
        rule.set("operationkey", operation);
        rule.set("budgetaction", action);
        Store.save(rule);
    }

    /**
     * Returns the Long primary key of a record with only a name.
     */
    private static Long basedata(String entity, String name) {
        DynamicObject obj = Store.newObject(entity);
        obj.set("name", name);
        return (Long) Store.save(obj);
    }

    /** The field picker on that row returns the field (caption = key); likewise the operation picker. */
    private void pick(FormView view, int row, String field) {
        view.selectRows(FIELDS, row);
        view.click("sourcefieldname");
        view.closeChild(picked("field", field, field));
    }

    private void opPick(FormView view, int row, String name, String operation) {
        view.selectRows(OPS, row);
        view.click("bizopname");
        view.closeChild(picked("operation", name, operation));
    }

    /**
     * This is the map a picker closes with. It holds app and bill as Long values, while the
     * pickers' open parameters use strings.
     */
    private Map<String, Object> picked(String formType, String name, String number) {
        return map("formtype", formType, "name", name, "longnumber", number, "application", app, "bill", bill);
    }

    /**
     * Takes alternating key and value arguments.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Serializes a CRFormula with an expression and a description into the JSON the form stores.
     */
    private static String formula(String expression, String description) {
        CRFormula formula = new CRFormula();
        formula.setExpression(expression);
        formula.setExprDesc(description);
        return SerializationUtils.toJsonString(formula);
    }

    /**
     * Reads the expression back out of stored formula JSON.
     */
    private static String expression(Object json) {
        return ((CRFormula) SerializationUtils.fromJsonString((String) json, CRFormula.class)).getExpression();
    }

    /**
     * A refused save throws KDBizException, and its message is returned.
     */
    private static String save(FormView view) {
        return assertThrows(KDBizException.class, () -> view.clickItem("barsave")).getMessage();
    }

    /**
     * Reads one field from every row of an entry, in row order.
     */
    private static List<Object> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /**
     * Returns the newest message. It throws if no message has been shown.
     */
    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }
}
