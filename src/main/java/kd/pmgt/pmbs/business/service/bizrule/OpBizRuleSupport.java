package kd.pmgt.pmbs.business.service.bizrule;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Keeps the operation rules (pmbs_opbizrule) of a bill in step with its operation registrations. */
public class OpBizRuleSupport {

    private final DynamicObjectCollection operationRows;

    public OpBizRuleSupport(DynamicObjectCollection operationRows) {
        this.operationRows = operationRows;
    }

    public void updateOpBizRule() {
        throw new UnsupportedOperationException("issue 7");
    }

    public void deleteOpBizRule(String entityNumber, Set<String> actions) {
        throw new UnsupportedOperationException("issue 7");
    }
}
