/*
 * Repairs stored fields of project and contract records in bulk, each public method fixing one
 * field of one entity by one of two rules. fill copies a value from another property or dotted
 * path of the same record into a field that is empty. sum rewrites an amount field as the total
 * amount of the audited records that link to it. Both pass only the records whose value changes to
 * save, which stores them in one call and shows the page a message with the count.
 */
package kd.pmgt.pmbs.business.dataupdate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The data repair operations of page pmbs_dataupdate, one per operation key. */
public class DataUpdateHelper {

    /**
     * Each public method is one repair, fill(entity, field, from) or sum(target, field, source,
     * link), such as pmct_outcontract.supplier taken from partb or a project budget's costamount
     * summed from pmco_contractcost.
     */
    public static void updateStagestatus(IFormView view) {
        fill(view, "pmsc_projectexecstatus", "stagestatus", "project.stagestatus");
    }

    public static void updateProkindctrl(IFormView view) {
        fill(view, "bd_project", "budgetctrltype", "projectkind.budgetctrltype");
    }

    public static void updateProadjust(IFormView view) {
        fill(view, "pmas_pro_approvaladjust", "org", "project.org");
    }

    public static void updateExecstatusdata(IFormView view) {
        fill(view, "pmsc_projectexecstatus", "org", "project.org");
    }

    public static void updateData(IFormView view) {
        fill(view, "pmas_approval_apply", "org", "project.org");
    }

    public static void updateFinishrecord(IFormView view) {
        fill(view, "pmsc_pro_comp_acc", "finishdate", "project.finishdate");
    }

    public static void updateContractsupplier(IFormView view) {
        fill(view, "pmct_outcontract", "supplier", "partb");
    }

    public static void updateContractincomeitem(IFormView view) {
        sum(view, "pmct_incontract", "applyamount", "pmct_incomeapply", "contract");
    }

    public static void updateContractpayitem(IFormView view) {
        sum(view, "pmct_outcontract", "applyamount", "pmct_paymentapply", "contract");
    }

    public static void updateContapplypayment(IFormView view) {
        sum(view, "pmct_paymentapply", "paidamount", "pmct_paymentregister", "paymentapply");
    }

    /**
     * Copies ammountcontrolapply into an empty ammountcontrolsettle on the same contract type.
     */
    public static void updateContracttypedataupdate(IFormView view) {
        fill(view, "pmct_conttype", "ammountcontrolsettle", "ammountcontrolapply");
    }

    public static void updateFunsourcedataupdate(IFormView view) {
        fill(view, "pmas_projfundsource", "org", "project.org");
    }

    public static void updateProbudgetupdate(IFormView view) {
        fill(view, "pmas_projectbudget", "org", "project.org");
    }

    /**
     * Fills an empty longnumber from the budget's own number.
     */
    public static void updateProbudgetupdatetree(IFormView view) {
        fill(view, "pmas_projectbudget", "longnumber", "number");
    }

    public static void updateProbudgetcostamtrepair(IFormView view) {
        sum(view, "pmas_projectbudget", "costamount", "pmco_contractcost", "projectbudget");
    }

    public static void updateOutbudgetproyearamtupdate(IFormView view) {
        sum(view, "pmas_projectbudget", "yearamount", "pmas_outbudget", "projectbudget");
    }

    public static void updateAccountorgupdate(IFormView view) {
        fill(view, "pmct_outcontract", "accountorg", "org");
    }

    public static void updateRepairinvoiceimage(IFormView view) {
        fill(view, "pmct_ininvoice", "imageno", "invoiceno");
    }

    public static void repairInContractReceivedAmt(IFormView view) {
        sum(view, "pmct_incontract", "receivedamount", "pmct_incomeregister", "contract");
    }

    public static void repairOutContractPayAmt(IFormView view) {
        sum(view, "pmct_outcontract", "paidamount", "pmct_paymentregister", "contract");
    }

    public static void repairInContractSettleAmt(IFormView view) {
        sum(view, "pmct_incontract", "settleamount", "pmct_incontract_settle", "contract");
    }

    public static void repairOutContractSettleAmt(IFormView view) {
        sum(view, "pmct_outcontract", "settleamount", "pmct_outcontract_settle", "contract");
    }

    /** target.field = the sum of amount of the audited source records whose link is that target. */
    private static void sum(IFormView view, String target, String field, String source, String link) {
        // Totals are built per link id in one pass over the status C source rows, and a null
        // amount adds zero; for HT-001 with registers 100 (C), 50 (C) and 30 (A) the map holds
        // 150.
        Map<Long, BigDecimal> sums = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(source, link + ",amount", new QFilter("billstatus", "=", "C").toArray())) {
            BigDecimal amount = row.getBigDecimal("amount");
            sums.merge(row.getLong(link), amount == null ? BigDecimal.ZERO : amount, BigDecimal::add);
        }
        List<DynamicObject> changed = new ArrayList<>();
        // Every target record is loaded with no filter, and one with no audited source gets zero,
        // so an amount on a target without audited rows is reset to 0.
        for (DynamicObject obj : BusinessDataServiceHelper.load(target, "id," + field, null)) {
            BigDecimal sum = sums.getOrDefault(obj.getLong("id"), BigDecimal.ZERO);
            BigDecimal old = obj.getBigDecimal(field);
            // compareTo is used rather than equals, so 150 and 150.00 count as equal and the
            // record is not saved again; a null stored value compares as zero.
            if ((old == null ? BigDecimal.ZERO : old).compareTo(sum) != 0) {
                obj.set(field, sum);
                changed.add(obj);
            }
        }
        save(view, changed);
    }

    /** Where entity.field is empty, sets it from the path from of the same record. */
    private static void fill(IFormView view, String entity, String field, String from) {
        List<DynamicObject> changed = new ArrayList<>();
        // from may be a dotted path such as project.org, read through the loaded reference; a
        // field that already holds a value is never overwritten, and an empty source leaves the
        // record out.
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, "id," + field + "," + from, null)) {
            Object value = obj.get(from);
            if (isEmpty(obj.get(field)) && !isEmpty(value)) {
                obj.set(field, value);
                changed.add(obj);
            }
        }
        save(view, changed);
    }

    private static boolean isEmpty(Object value) {
        // Null, blank text and any number equal to zero count as empty, so a reference id of 0 is
        // empty too; && binds before ||, so the zero test applies only to Number values, and false
        // is not empty because "false" is not blank.
        return value == null || value.toString().trim().isEmpty() || value instanceof Number && ((Number) value).doubleValue() == 0;
    }

    private static void save(IFormView view, List<DynamicObject> changed) {
        // Saves even an empty array, and the message reports the count of changed records, 0 when
        // nothing needed repair.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        view.showMessage(String.format(ResManager.loadKDString("数据修复完成，更新记录数：%s。", "DataUpdateHelper_0",
                "pmgt-pmbs-business"), changed.size()));
    }
}
