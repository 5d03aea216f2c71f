/*
 * Drives the edit form of a project budget relation mapping bill. The project picker hides the
 * projects that DataUpgradeHelper reports as upgraded. The budget picker is limited to the chosen
 * project's budgets with the OUT source type. Changing the project while the budgetmappingdetail
 * entry has rows asks the user for confirmation first, carrying the new and old project ids
 * through the page cache to confirmCallBack. That callback either applies the change or restores
 * the old project. changeProject clears the mapping and rejects a project that another mapping
 * bill already uses; otherwise it sets the control and budget types and fills the tree entry from
 * the matching audited, valid budget bill.
 */
package kd.pmgt.pmbs.formplugin.budget;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.business.helper.dataupgrade.DataUpgradeHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.formplugin.AbstractPmbsBillPlugin;

public class ProBudgetRelationMappingEditPlugin extends AbstractPmbsBillPlugin {
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit project = this.getControl("project");
        project.addBeforeF7SelectListener(this);
        BasedataEdit proBudget = this.getControl("probudget");
        proBudget.addBeforeF7SelectListener(this);
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter)e.getFormShowParameter();
        if (StringUtils.equals("project", name)) {
            Set<Long> proIds = DataUpgradeHelper.getUpdatedProject();
            // The exclusion filter is added only when the set is non-empty, so with no upgraded
            // projects every project stays selectable.
            if (proIds.size() > 0) {
                QFilter idFilter = new QFilter("id", "not in", proIds);
                param.getListFilterParameter().getQFilters().add(idFilter);
            }
        } else if (StringUtils.equals("probudget", name)) {
            Object projectObj = this.getModel().getValue("project");
            if (projectObj != null) {
                DynamicObject project = (DynamicObject)projectObj;
                QFilter proQFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
                proQFilter.and("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
                param.getListFilterParameter().getQFilters().add(proQFilter);
                param.setCustomParam("notonlyleaf", "1");
            }
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is read for the old and new project.
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowCount;
        if (StringUtils.equals("project", name)) {
            rowCount = this.getModel().getEntryRowCount("budgetmappingdetail");
            if (rowCount > 0) {
                // The confirmation is asynchronous and the model already holds the new project, so
                // both project ids are saved in the page cache. When the dialog closes,
                // confirmCallBack can then either apply the new project or put the old one back.
                this.getView().showConfirm(ResManager.loadKDString("切换项目将清空现有数据，确认是否继续？", "ProBudgetRelationMappingEditPlugin_0", "pmgt-pmas-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("projectConfirm", this));
                String newProject = null;
                String oldProject = null;
                if (newValue != null) {
                    DynamicObject pro = (DynamicObject)newValue;
                    newProject = pro.getPkValue().toString();
                }

                if (oldValue != null) {
                    DynamicObject pro = (DynamicObject)oldValue;
                    oldProject = pro.getPkValue().toString();
                }

                // A cleared or previously empty project is stored as null, which confirmCallBack
                // treats as blank and maps to no project.
                this.getPageCache().put("newproject", newProject);
                this.getPageCache().put("oldproject", oldProject);
            } else {
                // With no detail rows there is nothing to lose, so the change is applied at once
                // without asking.
                this.changeProject(newValue);
            }
        }

    }

    private void changeProject(Object newValue) {
        // The entry and control type are cleared before the duplicate check, so even a rejected
        // project leaves the mapping empty.
        this.getModel().deleteEntryData("budgetmappingdetail");
        this.getModel().setValue("controltype", null);
        if (newValue != null) {
            DynamicObject projectObj = (DynamicObject)newValue;
            QFilter qFilter = new QFilter("project", "=", Long.parseLong(projectObj.getPkValue().toString()));
            String billId = this.getModel().getDataEntity().getPkValue().toString();
            // The current bill is excluded from the search, so re-selecting the same project on an
            // already saved mapping does not count the bill as its own duplicate.
            if (StringUtils.isNotEmpty(billId)) {
                qFilter.and("id", "!=", Long.parseLong(billId));
            }

            boolean exists = QueryServiceHelper.exists("pmbs_budgetrelationmap", new QFilter[]{qFilter});
            if (exists) {
                this.getView().showErrorNotification(ResManager.loadKDString("此项目已存在项目预算项关系映射单据，请勿重复映射。", "ProBudgetRelationMappingEditPlugin_2", "pmgt-pmbs-formplugin"));
                // Between beginInit and endInit the project is reset without raising
                // propertyChanged again, so changeProject is not re-entered. The view is then
                // refreshed explicitly to show the empty field.
                this.getModel().beginInit();
                this.getModel().setValue("project", null);
                this.getModel().endInit();
                this.getView().updateView("project");
            } else {
                ProBudgetCtrlEnums projectBudgetControlType = ProBudgetControlHelper.getProjectBudgetControlType(projectObj);
                // Without a resolvable control type the method stops here, leaving controltype
                // null, the entry empty and budgettype unchanged.
                if (projectBudgetControlType == null) {
                    return;
                }

                this.getView().getModel().setValue("controltype", projectBudgetControlType.getValue());
                qFilter = new QFilter("project", "=", projectObj.getPkValue());
                qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
                qFilter.and("isvalid", "=", true);
                DynamicObject outBudgetBill = null;
                DynamicObject[] outBudgetBills;
                // Under overall budget control only the id is loaded for every matching out
                // budget, sorted by year descending. Only the first one, the bill with the largest
                // year, is then loaded in full to read its tree entries.
                if (StringUtils.equals(projectBudgetControlType.getValue(), ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue())) {
                    qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
                    outBudgetBills = BusinessDataServiceHelper.load("pmas_outbudget", "id", new QFilter[]{qFilter}, " year desc");
                    if (outBudgetBills.length > 0) {
                        outBudgetBill = BusinessDataServiceHelper.loadSingle(outBudgetBills[0].getPkValue(), "pmas_outbudget");
                    }

                    this.getModel().setValue("budgettype", BudgetSourceTypeEnum.OUT.getValue());
                } else {
                    qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());
                    outBudgetBill = BusinessDataServiceHelper.loadSingle("pmas_totalbudget", new QFilter[]{qFilter});
                    this.getModel().setValue("budgettype", BudgetSourceTypeEnum.TOTAL.getValue());
                }

                // The tree entry is filled only when a budget bill was found and it has at least
                // one row.
                if (outBudgetBill != null) {
                    DynamicObjectCollection budgetDetails = outBudgetBill.getDynamicObjectCollection("treeentryentity");
                    if (budgetDetails.size() > 0) {
                        DataUpgradeHelper.fillTreeEntryByEntryEntity(budgetDetails, this.getView());
                    }
                }
            }
        }

    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        if (StringUtils.equals(callBackId, "projectConfirm")) {
            String newProject = this.getPageCache().get("newproject");
            String oldProject = this.getPageCache().get("oldproject");
            DynamicObject project;
            // On Yes the new project is reloaded from bd_project by its cached id and applied. A
            // blank id calls changeProject with null, which only clears the mapping.
            if (MessageBoxResult.Yes.equals(result)) {
                project = StringUtils.isBlank(newProject) ? null : BusinessDataServiceHelper.loadSingle(newProject, "bd_project");
                this.changeProject(project);
            } else {
                // On any other answer the old project is restored in init mode, so the reset does
                // not trigger propertyChanged and another confirmation.
                this.getModel().beginInit();
                project = StringUtils.isBlank(oldProject) ? null : BusinessDataServiceHelper.loadSingle(oldProject, "bd_project");
                this.getModel().setValue("project", project);
                this.getModel().endInit();
                this.getView().updateView("project");
            }
        }

    }
}
