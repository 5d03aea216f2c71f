/*
 * Exercises the pmbs_dataupgrade form in three ways: opening the relation-mapping list, the
 * project picker each upgrade operation shows, and the upgrade run once projects are picked.
 * Pickers are inspected through getShownForm and answered through closeChild, which feeds the
 * chosen rows back to the form. An upgrade reports through a message and through an exported
 * workbook in getDownloads. Fixtures are built with obj and saved with save, which returns the
 * stored key as a long. picker switches the current user before opening a fresh form.
 */
package kd.pmgt.pmbs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.stub.FormRuntime;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;

class PmgtDataUpgradePluginTest {
    /**
     * DONE is the message when rows were upgraded and exported; NOTHING is the message when a run
     * found no data.
     */
    private static final String DONE = "升级完成，请查看导出结果。";
    private static final String NOTHING = "执行完成，没有数据需要升级。";

    @Test
    void mappingOpensItsListInANewTab() {
        FormRuntime.reset();
        FormView view = FormRuntime.open("pmbs_dataupgrade");
        // The mapping operation opens the pmbs_budgetrelationmap list in a new main tab.
        view.operate("budgetrelationmapping");
        ListShowParameter shown = (ListShowParameter) view.getShownForm();
        assertEquals("pmbs_budgetrelationmap", shown.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }

    @Test
    void pickerFiltersProjectsByRights() {
        FormRuntime.reset();
        // Users 1 and 2 are a super user and an admin user. User 3 holds only one grant:
        // UPDATE_COST_ITEM in org 10 on this app and entity.
        save(obj("bos_user", "id", 1L, "superuser", true));
        save(obj("bos_user", "id", 2L, "adminuser", true));
        long item = save(obj("perm_permitem", "number", "UPDATE_COST_ITEM"));
        save(obj("perm_permitem", "number", "UPDATE_BUDGET"));
        save(obj("perm_userpermorg", "user", 3L, "app", "pmbs", "entity", "pmbs_dataupgrade", "permitem", item, "org", 10L));
        // The expected id set below holds team, created and other. It leaves out the second org-10
        // pmgt project, which has no team membership and a creator other than 3, and the org-20
        // project.
        long team = project(10L, "pmgt", 0L);
        long created = project(10L, "pmgt", 3L);
        project(10L, "pmgt", 0L);
        long other = project(10L, "pmim", 0L);
        project(20L, "pmim", 0L);
        DynamicObject teamBill = obj("pmas_team", "project", team);
        teamBill.getDynamicObjectCollection("memberentry").addNew().set("member", 3L);
        save(teamBill);
        SystemParamServiceHelper.setAppParameter("pmbs", "isteamperm", true);

        // Super and admin users get a single filter that accepts enabled ("1") projects and
        // rejects disabled ones, with no id filter.
        for (long user : new long[] {1L, 2L}) {
            List<QFilter> filters = picker("costitemupgrade", user).getListFilterParameter().getQFilters();
            assertEquals(1, filters.size());
            assertTrue(filters.get(0).test(obj("bd_project", "enable", "1", "status", "C")));
            assertFalse(filters.get(0).test(obj("bd_project", "enable", "0", "status", "C")));
        }
        ListShowParameter costPicker = picker("costitemupgrade", 3L);
        assertEquals("bd_projecttreelist", costPicker.getFormId());
        assertTrue(costPicker.isMultiSelect());
        assertEquals(ShowType.Modal, costPicker.getOpenStyle().getShowType());
        assertEquals("项目", costPicker.getCaption());
        // For user 3 the second filter is an id set holding the projects that user 3's rights
        // allow.
        QFilter ids = costPicker.getListFilterParameter().getQFilters().get(1);
        assertEquals(new HashSet<>(Arrays.asList(team, created, other)), ids.getValue());
        // No org grants UPDATE_BUDGET to user 3: no project passes the id filter.
        ListShowParameter budgetPicker = picker("budgetupgrade", 3L);
        assertTrue(((Set<?>) budgetPicker.getListFilterParameter().getQFilters().get(1).getValue()).isEmpty());
        // The picker carries the opening form's id as parentview.
        assertEquals("pmbs_dataupgrade", budgetPicker.getCustomParams().get("parentview"));
    }

    @Test
    void pickedProjectsAreUpgradedAndReported() throws Exception {
        FormRuntime.reset();
        // The project has one project budget (PB-1) on a budget item tied to a cost item. It also
        // has one out-budget bill with a tree row for that item, and an OUT mapping whose detail
        // links that row to PB-1. The second project budget belongs to another project and must
        // not be exported.
        long project = save(obj("bd_project", "name", "一号楼"));
        long costItemId = save(obj("pmbs_costitem", "name", "人工费"));
        long item = save(obj("pmbs_budgetitem", "name", "土建", "costitem", costItemId));
        long proBudget = save(obj("pmas_projectbudget", "project", project, "number", "PB-1", "name", "基础", "budgetitem", item));
        save(obj("pmas_projectbudget", "project", save(obj("bd_project")), "budgetitem", item));
        DynamicObject bill = obj("pmas_outbudget", "project", project, "billno", "OB-1");
        DynamicObject row = bill.getDynamicObjectCollection("treeentryentity").addNew();
        row.set("budgetitem", item);
        long billId = save(bill);
        DynamicObject mapping = obj("pmbs_budgetrelationmap", "project", project, "budgettype", "OUT");
        DynamicObject detail = mapping.getDynamicObjectCollection("budgetmappingdetail").addNew();
        detail.set("budgetitem", item);
        detail.set("budgetentryid", row.getPkValue());
        detail.set("probudget", proBudget);
        save(mapping);

        FormView view = FormRuntime.open("pmbs_dataupgrade");
        view.operate("costitemupgrade");
        // Closing the picker with null picks nothing, so no message appears.
        view.closeChild(null);
        assertTrue(view.getMessages().isEmpty());
        // The cost-item run copies the item's cost item onto the project budget. The export holds
        // the project name, budget number, item name, an empty column and the cost item name.
        assertUpgrade(view, project, Arrays.asList("一号楼", "PB-1", "土建", "", "人工费"));
        assertEquals(costItemId, Store.find("pmas_projectbudget", proBudget).getLong("costitem"));
        // The budget run writes the mapped project budget into the out-budget tree row. The export
        // holds the bill number, and the project budget's name takes the cost item's place.
        view.operate("budgetupgrade");
        assertUpgrade(view, project, Arrays.asList("一号楼", "OB-1", "土建", "", "基础"));
        DynamicObject stored = Store.find("pmas_outbudget", billId).getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals(proBudget, stored.getLong("probudget"));
    }

    /** Picks the project twice: the first run upgrades one row and exports it, the second finds nothing. */
    private static void assertUpgrade(FormView view, long project, List<String> expected) throws Exception {
        // The first pass expects DONE and exactly one data row under the header (getLastRowNum is
        // 1). The second pass picks the same project again and expects NOTHING with no download.
        for (String message : new String[] {DONE, NOTHING}) {
            view.getMessages().clear();
            view.getDownloads().clear();
            ListSelectedRowCollection picked = new ListSelectedRowCollection();
            picked.add(new ListSelectedRow(project));
            view.closeChild(picked);
            assertEquals(Arrays.asList(message), view.getMessages());
            if (message.equals(DONE)) {
                try (Workbook book = new XSSFWorkbook(new FileInputStream(view.getDownloads().get(0)))) {
                    assertEquals(1, book.getSheetAt(0).getLastRowNum());
                    List<String> cells = new ArrayList<>();
                    // Row 1 is the single data row, and every cell in it is read as a string.
                    for (Cell cell : book.getSheetAt(0).getRow(1)) {
                        cells.add(cell.getStringCellValue());
                    }
                    assertEquals(expected, cells);
                }
            } else {
                assertTrue(view.getDownloads().isEmpty());
            }
        }
    }

    private static ListShowParameter picker(String operation, long user) {
        // Sets the request's current user; the picker filters asserted here depend on which user
        // is set.
        RequestContext.get().setCurrUserId(user);
        FormView view = FormRuntime.open("pmbs_dataupgrade");
        view.operate(operation);
        return (ListShowParameter) view.getShownForm();
    }

    /**
     * Saves an enabled ("1"), audited ("C") project in the given org and source cloud, with the
     * given creator id.
     */
    private static long project(long org, String cloud, long creator) {
        return save(obj("bd_project", "org", org, "sourcecloud", cloud, "creator", creator, "enable", "1", "status", "C"));
    }

    /**
     * Builds an unsaved object from alternating key/value pairs.
     */
    private static DynamicObject obj(String entity, Object... keyValues) {
        DynamicObject obj = Store.newObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    /**
     * Saves the object and converts the returned key to a long with Store.key.
     */
    private static long save(DynamicObject obj) {
        return Store.key(Store.save(obj));
    }
}
