/*
 * Runs maintenance operations from a data-update form, each of which repairs or back-fills stored
 * data for the current view. Most operation keys call a `DataUpdateHelper` routine directly once
 * the operation has finished. One key first asks a yes/no question, and its routine runs only from
 * `confirmCallBack` when the answer is Yes and the callback id matches. The create-org key runs
 * `doCreateOrgUpdate`, which walks the form-id arrays, finds bills whose creation org is empty and
 * sets it to each creator's main org by batch SQL. It collects one line per form into a single
 * message shown at the end.
 */
package kd.pmgt.pmbs.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmbs.business.dataupdate.DataUpdateHelper;

/**
 * Works in `afterDoOperation`, so every routine below starts only after the platform has completed
 * the triggering operation.
 */
public class DataUpdateFormPlugin extends AbstractPmbsFormPlugin{

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Keys that match no case do nothing.
        switch (operateKey){
            case "updatestagestatus":
                DataUpdateHelper.updateStagestatus(this.getView());
                break;
            case "updateprokindctrl":
                DataUpdateHelper.updateProkindctrl(this.getView());
                break;
            case "updateproadjust":
                DataUpdateHelper.updateProadjust(this.getView());
                break;
            case "updateexecstatusdata":
                DataUpdateHelper.updateExecstatusdata(this.getView());
                break;
            case "updatedata":
                DataUpdateHelper.updateData(this.getView());
                break;
            case "repairfinishrecord":
                DataUpdateHelper.updateFinishrecord(this.getView());
                break;
            case "repaircontractsupplier":
                DataUpdateHelper.updateContractsupplier(this.getView());
                break;
            case "repaircontractincomeitem":
                DataUpdateHelper.updateContractincomeitem(this.getView());
                break;
            case "repaircontractpayitem":
                DataUpdateHelper.updateContractpayitem(this.getView());
                break;
            case "repaircontapplypayment":
                DataUpdateHelper.updateContapplypayment(this.getView());
                break;
            case "contracttypedataupdate":
                DataUpdateHelper.updateContracttypedataupdate(this.getView());
                break;
            case "funsourcedataupdate":
                DataUpdateHelper.updateFunsourcedataupdate(this.getView());
                break;
            case "probudgetupdate":
                DataUpdateHelper.updateProbudgetupdate(this.getView());
                break;
            case "probudgetupdatetree":
                DataUpdateHelper.updateProbudgetupdatetree(this.getView());
                break;
            case "probudgetcostamtrepair":
                DataUpdateHelper.updateProbudgetcostamtrepair(this.getView());
                break;
            case "outbudgetproyearamtupdate":
            	// Nothing is updated here; the dialog's callback id must match the literal checked
            	// in `confirmCallBack`, or the routine never runs.
            	this.getView().showConfirm(ResManager.loadKDString("请先完成所有”项目年度支出预算”单据的工作流。", "DataUpdateFormPlugin_15", "pmgt-pmas-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("outbudgetproyearamtupdate",this));
                break;
            case "accountorgupdate":
                DataUpdateHelper.updateAccountorgupdate(this.getView());
                break;
            case "createorgupdate":
                // Handled by this class rather than the helper, so subclasses can override
                // `doCreateOrgUpdate` or `extTableSql`.
                this.doCreateOrgUpdate();
                break;
            case "repairinvoiceimage":
                DataUpdateHelper.updateRepairinvoiceimage(this.getView());
                break;
            case "repairinconreceamt":
                DataUpdateHelper.repairInContractReceivedAmt(this.getView());
                break;
            case "repairoutconpayamt":
                DataUpdateHelper.repairOutContractPayAmt(this.getView());
                break;
            case "repairinconsetamt":
                DataUpdateHelper.repairInContractSettleAmt(this.getView());
                break;
            case "repairoutconsetamt":
                DataUpdateHelper.repairOutContractSettleAmt(this.getView());
                break;

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        // Both conditions are needed: any answer other than Yes, or another callback id, leaves
        // the data untouched.
        if (callBackId.equals("outbudgetproyearamtupdate") && MessageBoxResult.Yes.equals(result)) {
            DataUpdateHelper.updateOutbudgetproyearamtupdate(this.getView());
        }
    }

    /**
     * Form ids grouped by module prefix; `doCreateOrgUpdate` joins all seven groups and processes
     * them in declaration order, one query and at most one batch per form.
     */
    protected static final String[] pmfsFormIds = {
            "pmfs_projectinitialize",
            "pmfs_progressreport",
            "pmfs_supplierident",
            "pmfs_investregister",
            "pmfs_projectprocessdoc",
            "pmfs_risktrack",
            "pmfs_supervisionfinish",
            "pmfs_exprojectaccept",
            "pmfs_projectaccept",
            "pmfs_projectreport",
            "pmfs_selfresearch",
    };

    protected static final String[] pmasFormIds = {
            "pmas_approval_apply",
            "pmas_pro_app_audit",
            "pmas_team",
            "pmas_addtmemberbill",
            "pmas_projfundsource",
            "pmas_projectobjective",
            "pmas_projectprogramme",
            "pmas_proj_audit",
            "pmas_pro_approvaladjust",
            "pmas_projectsupervision"
    };

    protected static final String[] pmcoFormIds = {
            "pmco_contractcost",
            "pmco_outbudgetadjust",
            "pmco_procostsplit",
            "pmas_budget"
    };

    protected static final String[] pmscFormIds = {
            "pmsc_projectexecstatus",
            "pmsc_accounts_audit",
            "pmsc_pro_comp_acc",
            "pmsc_projectevaluation",
            "pmsc_projecthandover"
    };

    protected static final String[] pmctFormIds = {
            "pmct_incontract_settle",
            "pmct_inclarificbill",
            "pmct_incontractrevision",
            "pmct_outclaimbill",
            "pmct_monthlyfundplan",
            "pmct_paymentapply",
            "pmct_incomeregister",
            "pmct_paymentregister",
            "pmct_outinvoice",
            "pmct_ininvoice",
            "pmct_inperformrecords",
            "pmct_infinalsettle",
            "pmct_incontract",
            "pmct_inaddagreement",
            "pmct_strategicagreement",
            "pmct_incomeapply",
            "pmct_applymentpay",
            "pmct_contractrevision",
            "pmct_statuschange"
    };

    protected static final String[] pmimFormIds = {
            "pmim_projectproposal",
            "pmim_investplanclaim",
            "pmim_specialapproval",
            "pmim_tacticinvestplan",
            "pmim_budgetbase",
            "pmim_aunualinvestplan"
    };

    protected static final String[] pmptFormIds = {
            "pmpt_masterplan",
            "pmpt_deptplan",
            "pmpt_personplan",
            "pmpt_assigntask",
            "pmpt_prooperationreport"
    };


    /**
     * 为创建组织为空的单据按创建人的主组织补全创建组织
     */
    protected void doCreateOrgUpdate() {
        // The list keeps the group order, so the result message lists forms in the same order.
        List<String> allFormIds = new ArrayList<>();
        allFormIds.addAll(Arrays.asList(pmfsFormIds));
        allFormIds.addAll(Arrays.asList(pmasFormIds));
        allFormIds.addAll(Arrays.asList(pmcoFormIds));
        allFormIds.addAll(Arrays.asList(pmscFormIds));
        allFormIds.addAll(Arrays.asList(pmctFormIds));
        allFormIds.addAll(Arrays.asList(pmimFormIds));
        allFormIds.addAll(Arrays.asList(pmptFormIds));

        StringBuilder message = new StringBuilder();
        for (String formId : allFormIds) {
            // Treats both 0 and null as an empty creation org, matching the WHERE clause of both
            // update statements.
            QFilter qFilter = new QFilter("createorg", "=", 0)
                    .or("createorg", "is null", 0);
            // Only id and creator are read; the creator id is all that is needed to find the org.
            DynamicObjectCollection objects = QueryServiceHelper.query(formId, "id,creator",
                    new QFilter[]{qFilter});
            // A form with no empty-org bills adds no line to the message, neither success nor
            // failure.
            if (objects.size() == 0) {
                continue;
            }
            // The same creator can appear many times here; merging into `allMap` below keys by
            // user id, so each creator yields at most one statement.
            List<Long> creators = objects.stream().map(obj -> obj.getLong("creator"))
                    .collect(Collectors.toList());
            List<Map<Long, Long>> userMainOrgId = UserServiceHelper.getUserMainOrgId(creators);
            Map<Long, Long> allMap = new HashMap<>();
            List<Object[]> paramsList = new ArrayList<>();
            // Flattens the list of user-to-org maps into one map; on a repeated user id the later
            // map's value wins.
            for (Map<Long, Long> map : userMainOrgId) {
                allMap.putAll(map);
            }

            for (Map.Entry<Long, Long> next : allMap.entrySet()) {
                // Creators without a main org are skipped, so their bills keep an empty creation
                // org.
                if (next.getValue() != null) {
                    // Org id goes first and creator id second to match the placeholder order of
                    // both statements; e.g. creator 1001 with main org 200 gives {200, 1001},
                    // which sets org 200 on that creator's rows whose org is 0 or null.
                    Object[] param = new Object[2];
                    param[0] = next.getValue();
                    param[1] = next.getKey();
                    paramsList.add(param);
                }
            }

            // The alias is used as the table name in SQL and the display name in messages, so the
            // form id must have entity metadata.
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(formId);
            //这些单据的createorg存放在扩展表中
            List<String> extTableFormSet = Arrays.asList(extTableFormIds);
            boolean isError = false;
            try {
                // If every creator lacked a main org there is nothing to run, and the form is
                // reported as a failure.
                if (paramsList.size() > 0) {
                    String sql;
                    if (extTableFormSet.contains(formId)) {
                        sql = extTableSql(formId);
                    } else {
                        sql = String.format(
                                "update %s set fcreateorgid  = ? where fcreatorid = ? and ( fcreateorgid = 0 or fcreateorgid is null )",
                                mainType.getAlias());
                    }
                    // Each entry in the returned array is the number of rows one creator's
                    // statement changed; the success message gives their sum.
                    int[] result = DB.executeBatch(DBRoute.of("cr"), sql, paramsList);
                    // An empty result array adds no success line and leaves `isError` false, so
                    // that form gets no line at all.
                    if (result.length > 0) {
                        message.append(String.format(
                                ResManager.loadKDString("‘%1$s’的创建组织升级成功条数：%2$s。",
                                        "DataUpdateFormPlugin_21",
                                        "pmgt-pmbs-formplugin"), mainType.getDisplayName().getLocaleValue(),
                                Arrays.stream(result).sum()));
                        message.append("\n");
                    }
                } else {
                    isError = true;
                }
            } catch (Exception e) {
                isError = true;
                this.getView().showErrMessage(String.format("%s:error", mainType.getDisplayName().getLocaleValue()), e.getMessage());
            }
            if (isError) {
                message.append(String.format(
                        ResManager.loadKDString("‘%s’的创建组织升级失败，请查看是否有数据需要更新。",
                                "DataUpdateFormPlugin_22",
                                "pmgt-pmbs-formplugin"), mainType.getDisplayName().getLocaleValue()));
                message.append("\n");
            }
        }
        // One message covers all forms; it is empty when no form had bills to fix.
        this.getView().showMessage(message.toString());
    }

    /**
     * Builds the update for forms whose `createorg` column sits in an extension table rather than
     * the main table.
     */
    protected String extTableSql(String formId) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(formId);
        IDataEntityProperty property = mainType.getAllFields().get("createorg");
        String tableGroup = property.getTableGroup();
        // The extension table is named by the main alias, an underscore and the field's table
        // group; e.g. alias "t_a" with group "b" gives "t_a_b".
        String extTableName = String.join("_", mainType.getAlias(), tableGroup);
        // The placeholders take the org id first and the creator id second, the same as the
        // main-table statement, so both can share paramsList. Only an empty creation org is filled.
        return String.format("update %s set fcreateorgid = ? where ( fcreateorgid = 0 or fcreateorgid is null ) and fid in (select t.fid from %s t where t.fcreatorid = ? ) ",
                extTableName, mainType.getAlias());

    }

    /**
     * Each id here also appears in one of the arrays above, so this list only changes which SQL is
     * built, never which forms are processed.
     */
    protected static final String[] extTableFormIds = {
        "pmct_incontract_settle",
        "pmct_ininvoice",
        "pmct_incontract",
            "pmim_projectproposal",
            "pmpt_assigntask",
    };
}
