/*
 * Handles three operations on a data-upgrade form. One opens the budget relation mapping list in a
 * new tab; the other two open a modal project picker and, once it closes, run an upgrade for the
 * chosen projects. `beforeDoOperation` routes by operate key. `openProjectF7` builds the picker,
 * narrows it by project team permission for users who are neither super nor admin users, and
 * stores the operate key as the close-callback id. `closedCallBack` reads that id back to choose
 * the cost item or budget upgrade, then either reports that nothing needed upgrading or exports
 * the results to Excel.
 */
package kd.pmgt.pmbs.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmbs.business.helper.dataupgrade.DataUpgradeHelper;
import kd.pmgt.pmbs.business.helper.dataupgrade.ExcelUtil;
import kd.pmgt.pmbs.business.helper.project.ProjectF7FilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

public class PmgtDataUpgradePlugin extends AbstractFormPlugin {
	
	public static final String OP_BUDGETRELATION_MAPPING = "budgetrelationmapping";
	public static final String OP_COSTITEM_UPGRADE = "costitemupgrade";
	public static final String OP_BUDGET_UPGRADE = "budgetupgrade";

	/**
	 * Forms are opened before the operation runs; keys other than the three constants pass through
	 * untouched.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		if (StringUtils.equals(OP_BUDGETRELATION_MAPPING, operateKey)) {
			openBudgetMapping();
		} else if (StringUtils.equals(OP_COSTITEM_UPGRADE, operateKey)) {
			openProjectF7(OP_COSTITEM_UPGRADE);
		} else if (StringUtils.equals(OP_BUDGET_UPGRADE, operateKey)) {
			openProjectF7(OP_BUDGET_UPGRADE);
		}
	}

	/** 打开预算关联映射列表 */
	private void openBudgetMapping() {
		ListShowParameter listShow = new ListShowParameter();
		listShow.setBillFormId("pmbs_budgetrelationmap");
		listShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		listShow.setShowTitle(true);
		getView().showForm(listShow);
	}
	
	/** 选择项目 */
	private void openProjectF7(String callBackId) {
		ListShowParameter lsp = ShowFormHelper.createShowListForm("bd_project", true);
		lsp.setFormId("bd_projecttreelist");
		lsp.setLookUp(true);
		String permItemNum = "UPDATE_COST_ITEM";
		// The budget upgrade passes a parent-view parameter to the picker and checks the
		// `UPDATE_BUDGET` permission item; the cost item upgrade checks `UPDATE_COST_ITEM`.
		if (OP_BUDGET_UPGRADE.equals(callBackId)) {
			lsp.setCustomParam("parentview", "pmbs_dataupgrade");
			permItemNum = "UPDATE_BUDGET";
		}
		QFilter projectQFilter = ProjectF7FilterHelper.getProjectQFilter();

		// This base project filter applies to every user, whatever their permission level.
		lsp.getListFilterParameter().getQFilters().add(projectQFilter);
		//项目团队权限处理
		boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
		boolean adminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
		
		// Super users and admin users see every project that passes the base filter.
		if(!superUser && !adminUser) {
			String permItemId = ProjectTeamPermissionHelper.getPermItemId(permItemNum);
			// With no permission item id, no id filter is added and the base filter alone decides
			// what is listed.
			if(StringUtils.isNotEmpty(permItemId)){
				List<Long> orgList=ProjectPermissionHelper.getAllPermOrgsByPermItem("15",
						String.valueOf(RequestContext.get().getCurrUserId()), "pmbs", "pmbs_dataupgrade", permItemId);
				//是否启用项目团队权限
				boolean isTeamPerm=ProjectPermFilterHelper.getTeamPermSysParam();
				// Collects the projects the current user may see through team permission within
				// the permitted orgs, using the same base filter.
				Set<Long> projectTeamProList=ProjectTeamPermissionHelper.loadHasPermProjects(projectQFilter,isTeamPerm,Boolean.TRUE,
						RequestContext.get().getCurrUserId(),orgList,"pmbs","pmbs_dataupgrade");
				Set<Long> otherCloudProjectIdList= ProjectF7FilterHelper.getOtherCloudProjectIdList(orgList);
				// Adds the other-cloud projects of those orgs to the allowed set.
				projectTeamProList.addAll(otherCloudProjectIdList);
				// The list shows these projects only; an empty set shows none.
				QFilter idFilter= new QFilter("id", "in",projectTeamProList);
				lsp.getListFilterParameter().getQFilters().add(idFilter);
			}
		}
		lsp.getOpenStyle().setShowType(ShowType.Modal);
		lsp.setCaption(ResManager.loadKDString("项目", "PmgtDataUpgradePlugin_0",
				"pmgt-pmbs-formplugin"));
		// The operate key becomes the action id that `closedCallBack` checks to pick the upgrade.
		lsp.setCloseCallBack(new CloseCallBack(this, callBackId));
		lsp.setShowTitle(true);
		StyleCss css = new StyleCss();
		css.setHeight("620");
		css.setWidth("1050");
		lsp.getOpenStyle().setInlineStyleCss(css);
		getView().showForm(lsp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
		// Closing the picker without a selection runs no upgrade and shows no notice.
		if (returnData == null || returnData.isEmpty()) {
			return;
		}
		Object[] projectIdArray = returnData.getPrimaryKeyValues();
		// 将Object[]转换为List<Long>
		List<Long> projectIds = Arrays.stream(projectIdArray)
		                             .filter(Long.class::isInstance)  // 筛选出Long类型的元素  
		                             .map(Long.class::cast)           // 将筛选后的元素转换为Long类型  
		                             .collect(Collectors.toList()); 
		List<ExcelUtil.ExcelVo> resultList = new ArrayList<>();
		// If the action id matches neither upgrade, `resultList` stays empty and the "nothing to
		// upgrade" notice is shown.
		if (OP_COSTITEM_UPGRADE.equals(event.getActionId())) {
			resultList = DataUpgradeHelper.updateCostItemData(projectIds);
		}
		if (OP_BUDGET_UPGRADE.equals(event.getActionId())) {
			resultList = DataUpgradeHelper.updateProBudgetData(projectIds);
		}
		if (resultList.isEmpty()) {
			getView().showSuccessNotification(
					ResManager.loadKDString("执行完成，没有数据需要升级。", "PmgtDataUpgradePlugin_1",
							"pmgt-pmbs-formplugin"));
		} else {
			getView().showSuccessNotification(
					ResManager.loadKDString("升级完成，请查看导出结果。", "PmgtDataUpgradePlugin_2",
							"pmgt-pmbs-formplugin"));
			// The export runs only when at least one result row exists.
			ExcelUtil.exportExcel(this.getView(), resultList);
		}
	}

}
