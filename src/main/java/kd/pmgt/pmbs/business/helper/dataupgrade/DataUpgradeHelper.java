/*
 * Moves project budget data onto newer fields for the data upgrade and budget mapping pages.
 * fillTreeEntryByEntryEntity copies a budget bill's tree rows into the page's mapping details and
 * keeps each row's key in budgetentryid. updateProBudgetData later follows that link to write each
 * detail's chosen project budget onto its tree row. updateCostItemData sets missing cost items
 * from budget items. Both update methods return one ExcelUtil.ExcelVo per changed value, named
 * through projectNames, for ExcelUtil to export.
 */
package kd.pmgt.pmbs.business.helper.dataupgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;

public class DataUpgradeHelper {

    /** Projects whose budget bills already carry a project budget on a tree row. */
    public static Set<Long> getUpdatedProject() {
        Set<Long> projectIds = new HashSet<>();
        // probudget > 0 keeps only tree rows with a project budget set, and the set merges
        // projects found in both bill entities.
        QFilter[] filters = new QFilter("treeentryentity.probudget", ">", 0L).toArray();
        for (String entity : new String[] {"pmas_outbudget", "pmas_totalbudget"}) {
            for (DynamicObject bill : QueryServiceHelper.query(entity, "project", filters)) {
                projectIds.add(bill.getLong("project"));
            }
        }
        return projectIds;
    }

    /** One mapping detail per budget tree row, the parent links pointing at the new rows. */
    public static void fillTreeEntryByEntryEntity(DynamicObjectCollection rows, IFormView view) {
        DynamicObjectCollection details = view.getModel().getEntryEntity("budgetmappingdetail");
        // New details are appended after any existing ones, so the second loop finds row i's
        // detail at start + i.
        int start = details.size();
        Map<Long, Long> newIds = new HashMap<>();
        for (DynamicObject row : rows) {
            DynamicObject detail = details.addNew();
            detail.set("budgetitem", row.get("budgetitem"));
            detail.set("budgetentryid", row.getPkValue());
            // Maps each tree row id to its detail's id, so that parent links can be translated.
            newIds.put(row.getLong("id"), detail.getLong("id"));
        }
        // Parents are linked in a second pass so that every detail exists first, whatever the row
        // order. A pid missing from the map, such as 0 on a top row, becomes 0: top row T gets pid
        // 0, and its child with pid T gets the id of T's detail.
        for (int i = 0; i < rows.size(); i++) {
            Long pid = newIds.get(rows.get(i).getLong("pid"));
            details.get(start + i).set("pid", pid == null ? 0L : pid);
        }
        // Refreshes the grid so the added rows show on the page.
        view.updateView("budgetmappingdetail");
    }

    /**
     * Applies each project's mapping bill: on its budget bills of the mapping's budget type, a tree row
     * named by a detail and still without a project budget gets the detail's one.
     */
    public static List<ExcelUtil.ExcelVo> updateProBudgetData(List<Long> projectIds) {
        List<ExcelUtil.ExcelVo> result = new ArrayList<>();
        Map<Long, String> projectNames = projectNames(projectIds);
        for (DynamicObject mapping : BusinessDataServiceHelper.load("pmbs_budgetrelationmap", "project,budgettype,budgetmappingdetail",
                new QFilter("project", "in", projectIds).toArray())) {
            // Only details with a project budget chosen are kept, keyed by the tree row id stored
            // in budgetentryid.
            Map<Long, DynamicObject> details = new HashMap<>();
            for (DynamicObject detail : mapping.getDynamicObjectCollection("budgetmappingdetail")) {
                if (detail.getDynamicObject("probudget") != null) {
                    details.put(detail.getLong("budgetentryid"), detail);
                }
            }
            long projectId = mapping.getLong("project");
            // The TOTAL budget type reads pmas_totalbudget; any other value, null included, reads
            // pmas_outbudget.
            String entity = BudgetSourceTypeEnum.TOTAL.getValue().equals(mapping.getString("budgettype")) ? "pmas_totalbudget" : "pmas_outbudget";
            List<DynamicObject> changed = new ArrayList<>();
            for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "billno,treeentryentity",
                    new QFilter("project", "=", projectId).toArray())) {
                // A bill is saved only if some of its rows were written, which shows as result
                // growing while its rows are scanned.
                int before = result.size();
                for (DynamicObject row : bill.getDynamicObjectCollection("treeentryentity")) {
                    DynamicObject detail = details.get(row.getLong("id"));
                    // Tree rows that already carry a project budget keep it, so the reported old
                    // value is "" because the row had none.
                    if (detail != null && row.getLong("probudget") == 0L) {
                        DynamicObject proBudget = detail.getDynamicObject("probudget");
                        DynamicObject item = detail.getDynamicObject("budgetitem");
                        row.set("probudget", proBudget);
                        result.add(new ExcelUtil.ExcelVo(projectNames.get(projectId), bill.getString("billno"),
                                item == null ? null : item.getString("name"), "", proBudget.getString("name")));
                    }
                }
                if (result.size() > before) {
                    changed.add(bill);
                }
            }
            // Saves once per mapping bill, covering that project's changed bills.
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return result;
    }

    /** Every project budget of those projects without a cost item gets its budget item's one. */
    public static List<ExcelUtil.ExcelVo> updateCostItemData(List<Long> projectIds) {
        List<ExcelUtil.ExcelVo> result = new ArrayList<>();
        Map<Long, String> projectNames = projectNames(projectIds);
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject proBudget : BusinessDataServiceHelper.load("pmas_projectbudget", "number,project,budgetitem,costitem",
                new QFilter("project", "in", projectIds).toArray())) {
            // Only budgets without a cost item load their budget item; the others get null and are
            // skipped, as are budget items that have no cost item.
            DynamicObject item = proBudget.getLong("costitem") == 0L
                    ? BusinessDataServiceHelper.loadSingleFromCache(proBudget.getLong("budgetitem"), "pmbs_budgetitem") : null;
            DynamicObject costItem = item == null ? null : item.getDynamicObject("costitem");
            if (costItem != null) {
                proBudget.set("costitem", costItem);
                changed.add(proBudget);
                result.add(new ExcelUtil.ExcelVo(projectNames.get(proBudget.getLong("project")), proBudget.getString("number"),
                        item.getString("name"), "", costItem.getString("name")));
            }
        }
        // The changes of all projects are saved together after the loop.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        return result;
    }

    private static Map<Long, String> projectNames(List<Long> projectIds) {
        // Project names by id for the report; a project missing from the query leaves its name
        // null in the rows.
        Map<Long, String> names = new HashMap<>();
        for (DynamicObject project : QueryServiceHelper.query("bd_project", "name", new QFilter("id", "in", projectIds).toArray())) {
            names.put(project.getLong("id"), project.getString("name"));
        }
        return names;
    }
}
