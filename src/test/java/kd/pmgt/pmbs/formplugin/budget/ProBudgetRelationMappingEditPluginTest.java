/*
 * Drives the pmbs_budgetrelationmap edit form through three things: its picker filters, the
 * details it fills when a project is chosen, and the confirmation before a project switch replaces
 * those details. project saves a project with a given budget control type. budget saves a budget
 * bill with a two-row tree. assertTree checks that the form's budgetmappingdetail rows mirror that
 * tree in order, including the parent link.
 */
package kd.pmgt.pmbs.formplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormRuntime;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;

class ProBudgetRelationMappingEditPluginTest {
    private static final String MAP = "pmbs_budgetrelationmap";

    @Test
    void pickersAreFiltered() {
        FormRuntime.reset();
        Object project = project("overall");
        Object upgraded = project("overall");
        budget("pmas_outbudget", project, 2024, "C", true);
        FormView view = FormRuntime.open(MAP);
        // At this point both pickers open without filters, and the budget picker has no
        // notonlyleaf parameter.
        assertTrue(view.openF7("project").getListFilterParameter().getQFilters().isEmpty());
        ListShowParameter budgetF7 = view.openF7("probudget");
        assertTrue(budgetF7.getListFilterParameter().getQFilters().isEmpty());
        assertNull(budgetF7.getCustomParams().get("notonlyleaf"));

        // After a tree row of upgraded's total budget is given a project budget (99), the project
        // picker rejects upgraded but still accepts project.
        DynamicObject total = budget("pmas_totalbudget", upgraded, 2024, "C", true);
        total.getDynamicObjectCollection("treeentryentity").get(1).set("probudget", 99L);
        Store.save(total);
        QFilter[] projectFilters = filters(view.openF7("project"));
        assertFalse(QFilter.testAll(projectFilters, Store.find("bd_project", upgraded)));
        assertTrue(QFilter.testAll(projectFilters, Store.find("bd_project", project)));

        // With the overall project set, the budget picker accepts only that project's OUT-sourced
        // budgets and passes notonlyleaf "1".
        view.getModel().setValue("project", project);
        budgetF7 = view.openF7("probudget");
        QFilter[] budgetFilters = filters(budgetF7);
        assertTrue(QFilter.testAll(budgetFilters, projectBudget(project, "OUT")));
        assertFalse(QFilter.testAll(budgetFilters, projectBudget(project, "TOTAL")));
        assertFalse(QFilter.testAll(budgetFilters, projectBudget(upgraded, "OUT")));
        assertEquals("1", budgetF7.getCustomParams().get("notonlyleaf"));
    }

    @Test
    void choosingProjectFillsDetailsOrRefuses() {
        FormRuntime.reset();
        Object overall = project("overall");
        Object annual = project("annual");
        Object none = project(null);
        // Of the overall project's out budgets, 2024 is the latest that is both audited (C) and
        // valid: 2025 has status A and 2026 is invalid, so the details must come from 2024.
        budget("pmas_outbudget", overall, 2023, "C", true);
        DynamicObject latest = budget("pmas_outbudget", overall, 2024, "C", true);
        budget("pmas_outbudget", overall, 2025, "A", true);
        budget("pmas_outbudget", overall, 2026, "C", false);
        DynamicObject total = budget("pmas_totalbudget", annual, 2024, "C", true);

        FormView first = FormRuntime.open(MAP);
        // Choosing an overall project sets control type overall and budget type OUT, and copies
        // the chosen bill's tree.
        first.getModel().setValue("project", overall);
        assertEquals("overall", first.getModel().getValue("controltype"));
        assertEquals("OUT", first.getModel().getValue("budgettype"));
        assertTree(latest, first.getModel());
        // Saving stores the project and both detail rows.
        assertTrue(first.operate("save"));
        DynamicObject stored = Store.find(MAP, first.getModel().getDataEntity().getPkValue());
        assertEquals(Store.key(overall), stored.getLong("project"));
        assertEquals(2, stored.getDynamicObjectCollection("budgetmappingdetail").size());

        FormView second = FormRuntime.open(MAP);
        IDataModel model = second.getModel();
        // A second mapping for the same project is refused with a message, and the project field
        // is cleared.
        model.setValue("project", overall);
        assertTrue(second.getMessages().contains("此项目已存在项目预算项关系映射单据，请勿重复映射。"));
        assertNull(model.getValue("project"));
        // A project with no control type leaves controltype empty and adds no detail rows.
        model.setValue("project", none);
        assertNull(model.getValue("controltype"));
        assertEquals(0, model.getEntryRowCount("budgetmappingdetail"));
        // An annual project maps to TOTAL and takes its rows from the total budget.
        model.setValue("project", annual);
        assertEquals("annual", model.getValue("controltype"));
        assertEquals("TOTAL", model.getValue("budgettype"));
        assertTree(total, model);
    }

    @Test
    void switchingProjectWithRowsAsksFirst() {
        FormRuntime.reset();
        Object first = project("overall");
        Object second = project("annual");
        DynamicObject out = budget("pmas_outbudget", first, 2024, "C", true);
        DynamicObject total = budget("pmas_totalbudget", second, 2024, "C", true);
        FormView view = FormRuntime.open(MAP);
        IDataModel model = view.getModel();
        model.setValue("project", first);

        // Switching to another project while detail rows exist shows one confirmation message
        // before anything changes.
        model.setValue("project", second);
        assertEquals(1, view.getMessages().size());
        // No keeps the first project and its rows, and adds no further message.
        view.answer(MessageBoxResult.No);
        assertEquals(Store.key(first), Store.key(model.getValue("project")));
        assertTree(out, model);
        assertEquals(1, view.getMessages().size());

        model.setValue("project", second);
        // Yes switches to the annual project and replaces the rows with the total budget's tree.
        view.answer(MessageBoxResult.Yes);
        assertEquals("TOTAL", model.getValue("budgettype"));
        assertTree(total, model);
    }

    /**
     * Saves a project whose budgetctrltype is the given value, which may be null.
     */
    private static Object project(String controlType) {
        DynamicObject project = Store.newObject("bd_project");
        project.set("budgetctrltype", controlType);
        return Store.save(project);
    }

    /** A budget bill whose tree has a top row and a child row under it. */
    private static DynamicObject budget(String entity, Object project, int year, String status, boolean valid) {
        DynamicObject bill = Store.newObject(entity);
        bill.set("project", project);
        bill.set("year", year);
        bill.set("billstatus", status);
        bill.set("isvalid", valid);
        // The source type follows the entity: OUT for out budgets, TOTAL for any other entity.
        bill.set("sourcetype", "pmas_outbudget".equals(entity) ? "OUT" : "TOTAL");
        DynamicObjectCollection tree = bill.getDynamicObjectCollection("treeentryentity");
        DynamicObject top = tree.addNew();
        // Item ids derive from the year; for example, 2024 gives 20241 for the top row and 20242
        // for its child, so bills of different years never share items.
        top.set("budgetitem", year * 10L + 1);
        top.set("pid", 0L);
        DynamicObject child = tree.addNew();
        child.set("budgetitem", year * 10L + 2);
        // The child's pid is the top row's key, while the top row uses 0 to mean no parent.
        child.set("pid", top.getPkValue());
        Store.save(bill);
        return bill;
    }

    /**
     * An unsaved project budget, used only to test the picker filters.
     */
    private static DynamicObject projectBudget(Object project, String sourceType) {
        DynamicObject budget = Store.newObject("pmas_projectbudget");
        budget.set("project", project);
        budget.set("sourcetype", sourceType);
        return budget;
    }

    /**
     * Turns the picker's filter list into the array that QFilter.testAll takes.
     */
    private static QFilter[] filters(ListShowParameter parameter) {
        return parameter.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
    }

    private static void assertTree(DynamicObject bill, IDataModel model) {
        DynamicObjectCollection tree = bill.getDynamicObjectCollection("treeentryentity");
        DynamicObjectCollection details = model.getEntryEntity("budgetmappingdetail");
        assertEquals(2, details.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(tree.get(i).getPkValue(), details.get(i).get("budgetentryid"));
            assertEquals(tree.get(i).get("budgetitem"), details.get(i).get("budgetitem"));
        }
        // The detail rows keep the tree shape: the first is top-level with pid 0, and the second
        // points to the first detail's own key, not to the bill row's key.
        assertEquals(0L, details.get(0).get("pid"));
        assertEquals(details.get(0).getPkValue(), details.get(1).get("pid"));
    }
}
