/*
 * Holds a bill's operation registration rows and derives from them the pmbs_opbizrule records, one
 * per distinct pair of operation key and budget action. updateOpBizRule deletes every rule stored
 * for the bill and saves the pairs built from the rows, so afterwards the stored rules match the
 * rows. deleteOpBizRule removes rules of a named bill by action without reading the rows.
 */
package kd.pmgt.pmbs.business.service.bizrule;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Keeps the operation rules (pmbs_opbizrule) of a bill in step with its operation registrations. */
public class OpBizRuleSupport {

    private static final String ENTITY = "pmbs_opbizrule";

    /**
     * The rows of the registration entry, read only by updateOpBizRule.
     */
    private final DynamicObjectCollection operationRows;

    public OpBizRuleSupport(DynamicObjectCollection operationRows) {
        this.operationRows = operationRows;
    }

    /** Replaces the rules of the rows' bill (opbill.number) by one per row with an operation and an action. */
    public void updateOpBizRule() {
        String entityNumber = null;
        Set<List<String>> rules = new LinkedHashSet<>();
        for (DynamicObject row : operationRows) {
            DynamicObject bill = row.getDynamicObject("opbill");
            // The bill number comes from the first row that has a bill; bills on later rows are
            // not checked.
            if (entityNumber == null && bill != null) {
                entityNumber = bill.getString("number");
            }
            String operationKey = row.getString("bizopnumber");
            String action = row.getString("budgetopactionnum");
            // Rows missing either value are skipped, and the set of two-element lists drops
            // repeated pairs, since lists compare by content, while keeping first-seen order: rows
            // (save, occupy), (save, occupy) and (audit, blank) give the single rule save/occupy.
            if (StringUtils.isNotBlank(operationKey) && StringUtils.isNotBlank(action)) {
                rules.add(Arrays.asList(operationKey, action));
            }
        }
        // When no row has a bill, nothing is deleted or saved.
        if (StringUtils.isBlank(entityNumber)) {
            return;
        }
        // Deletes before saving, so rows that yield no rule leave the bill with no rules at all.
        DeleteServiceHelper.delete(ENTITY, new QFilter("entitynumber", "=", entityNumber).toArray());
        DynamicObject[] saved = new DynamicObject[rules.size()];
        int i = 0;
        for (List<String> rule : rules) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            obj.set("entitynumber", entityNumber);
            obj.set("operationkey", rule.get(0));
            obj.set("budgetaction", rule.get(1));
            saved[i++] = obj;
        }
        SaveServiceHelper.save(saved);
    }

    /** Deletes the bill's rules whose budget action is one of the given actions. */
    public void deleteOpBizRule(String entityNumber, Set<String> actions) {
        DeleteServiceHelper.delete(ENTITY, new QFilter("entitynumber", "=", entityNumber).and("budgetaction", "in", actions).toArray());
    }
}
