/*
 * Runs six scenarios in turn against Store and FormRuntime, after first calling
 * FormRuntime.reset(). Each scenario saves the records it needs and opens a form by its number. It
 * then drives the form through model values, operations, clicks, row picks and child-form results,
 * and prints the messages, field values, downloads or stored records that follow. Later blocks
 * reuse keys saved by earlier ones, such as the project and the budget items, so the blocks must
 * run in this order. The helpers obj, save, map and node build records and child results from
 * alternating key/value arguments.
 */
package kd.pmgt.pmbs.example;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormRuntime;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;

/** Plays the host's part: makes a small data set, opens each of the six forms, acts on it as a user and prints what it shows. */
public class Example {

    public static void main(String[] args) {
        FormRuntime.reset();

        // Data repair: the paid amount of a contract is the total of its audited payment registers.
        Object contract = save(obj("pmct_outcontract", "billno", "HT-001"));
        // DataUpdateHelper.repairOutContractPayAmt sums only status C registers, so it would give
        // HT-001 100 + 50 = 150, leaving out the 30 of the status A register.
        save(obj("pmct_paymentregister", "contract", contract, "billstatus", "C", "amount", new BigDecimal("100")));
        save(obj("pmct_paymentregister", "contract", contract, "billstatus", "C", "amount", new BigDecimal("50")));
        save(obj("pmct_paymentregister", "contract", contract, "billstatus", "A", "amount", new BigDecimal("30")));
        FormView view = FormRuntime.open("pmbs_dataupdate");
        view.operate("repairoutconpayamt");
        // The message carries the count of changed contracts, and the stored paidamount is read
        // back by the contract's key.
        System.out.println("pmbs_dataupdate: " + view.getMessages() + " paid amount of HT-001 = "
                + Store.find("pmct_outcontract", contract).getBigDecimal("paidamount"));

        // Data upgrade: the cost item of a picked project's budgets comes from their budget item.
        Object project = save(obj("bd_project", "name", "一号楼", "budgetctrltype", "overall"));
        Object costItem = save(obj("pmbs_costitem", "name", "人工费"));
        // 土建 carries a cost item and 基础 has none; both items reappear as budget tree rows in the
        // mapping block.
        Object civil = save(obj("pmbs_budgetitem", "name", "土建", "costitem", costItem));
        Object base = save(obj("pmbs_budgetitem", "name", "基础"));
        // PB-1 has no cost item, but its budget item 土建 has one, which is the case
        // DataUpgradeHelper.updateCostItemData fills, reporting (一号楼, PB-1, 土建, "", 人工费).
        save(obj("pmas_projectbudget", "project", project, "number", "PB-1", "name", "基础工程", "budgetitem", civil));
        view = FormRuntime.open("pmbs_dataupgrade");
        view.operate("costitemupgrade");
        // The picked project goes back to the page as the closing result of the list picker that
        // the operation opened.
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(project));
        view.closeChild(picked);
        // getDownloads lists what the page passed to view.download, which ExcelUtil.exportExcel
        // calls with a temporary .xlsx path.
        System.out.println("pmbs_dataupgrade: " + view.getMessages() + " exported to " + view.getDownloads());

        // Mapping bill: choosing a project fills control type, budget type and the latest audited budget's tree.
        DynamicObject budget = obj("pmas_outbudget", "project", project, "year", 2024, "billstatus", "C", "isvalid", true, "sourcetype", "OUT");
        DynamicObjectCollection tree = budget.getDynamicObjectCollection("treeentryentity");
        DynamicObject top = tree.addNew();
        top.set("budgetitem", civil);
        // pid 0 marks the top row, and the child's pid is the top row's key, so the detail copied
        // from the child shows " (under 土建)" in the printout below.
        top.set("pid", 0L);
        DynamicObject child = tree.addNew();
        child.set("budgetitem", base);
        child.set("pid", top.getPkValue());
        save(budget);
        view = FormRuntime.open("pmbs_budgetrelationmap");
        IDataModel model = view.getModel();
        // Only the project is set here; the lines below read what the page filled in from it.
        model.setValue("project", project);
        System.out.println("pmbs_budgetrelationmap: control type " + model.getValue("controltype") + ", budget type " + model.getValue("budgettype"));
        for (DynamicObject row : model.getEntryEntity("budgetmappingdetail")) {
            System.out.println("  detail " + row.getDynamicObject("budgetitem").getString("name") + (row.getLong("pid") == 0 ? "" : " (under 土建)"));
        }

        // Contract type: the attribute's list templates are merged into the type's own list tabs after save.
        DynamicObject attr = obj("pmct_contattr", "name", "总价合同");
        attr.getDynamicObjectCollection("listconfigentry").addNew().set("tabname", "材料清单");
        DynamicObject labour = attr.getDynamicObjectCollection("listconfigentry").addNew();
        labour.set("tabname", "人工清单");
        labour.set("listmodel", save(obj("pmct_listmodel")));
        view = FormRuntime.open("pmct_conttype");
        model = view.getModel();
        model.setValue("contattr", save(attr));
        model.setValue("isonlist", true);
        // The type's own tab repeats the name 材料清单 of the attribute's first tab.
        model.getEntryEntity("listconfigentry").addNew().set("tabname", "材料清单");
        // Prints the save result, then the type's list tabs as they stand after the save.
        System.out.print("pmct_conttype: saved " + view.operate("save") + ", list tabs");
        for (DynamicObject row : model.getEntryEntity("listconfigentry")) {
            System.out.print(" " + row.getString("tabname"));
        }
        System.out.println();

        // Field registration: pick the project, budget item and amount fields of pmct_outcontract and a condition, then save.
        Long cloud = node("项目云", "PMGT", 2L, "cloud");
        Long app = node("合同管理", "pmct", cloud, "application");
        Long bill = node("支出合同", "pmct_outcontract", app, "bill");
        view = FormRuntime.open("pmbs_fieldregister");
        model = view.getModel();
        view.clickItem("baredit");
        // fields holds (field key, display name) pairs, and rows holds the grid rows to fill; pass
        // i uses pair i, so pass 1 selects row 2 and returns billname named 合同名称.
        String[] fields = { "project", "项目", "billname", "合同名称", "amount", "合同金额" };
        int[] rows = { 0, 2, 5 };
        for (int i = 0; i < rows.length; i++) {
            view.selectRows("budgetcontrolentry", rows[i]);
            view.click("sourcefieldname");
            // The map answers the field picker with a field of the bill node under its
            // application.
            view.closeChild(map("formtype", "field", "name", fields[2 * i + 1], "longnumber", fields[2 * i], "application", app, "bill", bill));
        }
        // The mapping goes on row 2, the row that received billname in pass 1.
        model.setValue("budgetmapping", save(obj("pmbs_budgetmapping", "name", "合同名称映射")), 2);
        model.setValue("controltarget", "occupy");
        view.click("formulatranslation");
        // The expression uses field keys and the description uses display names; the formula goes
        // back to the page as JSON.
        CRFormula formula = new CRFormula();
        formula.setExpression("amount > 100");
        formula.setExprDesc("合同金额 > 100");
        view.closeChild(SerializationUtils.toJsonString(formula));
        view.clickItem("barsave");
        System.out.println("pmbs_fieldregister: " + view.getMessages() + " condition " + model.getValue("formulatranslation"));
        // Reads back the registrations saved for the bill node by its key in bizunitid.
        for (DynamicObject reg : Store.select("pmbs_bgcontrolbizreg", new QFilter("bizunitid", "=", bill).toArray())) {
            System.out.println("  registered " + reg.getString("type") + " <- " + reg.getString("fieldalias"));
        }

        // Bill-structure F7 list: the condition column shows the formula's description, not its JSON.
        for (DynamicObject row : FormRuntime.openList("pmbs_structofbill", new QFilter("id", "=", bill)).getListData(0, 10)) {
            System.out.println("pmbs_structofbill list: " + row.getString("name") + " | condition " + row.getString("formulajson"));
        }
    }

    /**
     * Returns the saved node's key; fieldtable is the number only for type "bill" and null
     * otherwise, as in OuterBillRegisterService.createNode.
     */
    private static Long node(String name, String number, Long parent, String type) {
        return save(obj("pmbs_structofbill", "name", name, "number", number, "parent", parent, "billtype", type,
                "fieldtable", "bill".equals(type) ? number : null));
    }

    /**
     * keyValues alternates property name and value: an odd count throws
     * ArrayIndexOutOfBoundsException at keyValues[i + 1], and a non-String name throws
     * ClassCastException.
     */
    private static DynamicObject obj(String entity, Object... keyValues) {
        DynamicObject obj = Store.newObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    private static Long save(DynamicObject obj) {
        // Returns the key of the stored object rather than the object itself.
        return Store.key(Store.save(obj));
    }

    /**
     * Same pairing rules as obj; a repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
