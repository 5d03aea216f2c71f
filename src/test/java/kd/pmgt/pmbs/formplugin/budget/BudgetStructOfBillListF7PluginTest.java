/*
 * Checks that the pmbs_structofbill list shows the expression description of a stored CRFormula in
 * its formulajson column, not the serialized JSON. One record holds a formula serialized with
 * SerializationUtils. The other holds an empty string, which is shown unchanged.
 */
package kd.pmgt.pmbs.formplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.stub.FormRuntime;
import kd.bos.stub.Store;

class BudgetStructOfBillListF7PluginTest {

    @Test
    void listShowsFormulaDescriptionInsteadOfJson() {
        FormRuntime.reset();
        CRFormula formula = new CRFormula();
        formula.setExpression("amount > 100");
        formula.setExprDesc("金额 > 100");
        String json = SerializationUtils.toJsonString(formula);
        Object withFormula = store(json);
        Object blank = store("");

        Map<Object, String> shown = new HashMap<>();
        // Reads the first page of up to ten rows and keys them by primary key, so row order does
        // not affect the checks.
        for (DynamicObject row : FormRuntime.openList("pmbs_structofbill").getListData(0, 10)) {
            shown.put(row.getPkValue(), row.getString("formulajson"));
        }

        assertEquals("金额 > 100", shown.get(withFormula));
        assertEquals("", shown.get(blank));
        // Only the displayed copy changes; the stored record keeps its JSON.
        assertEquals(json, Store.find("pmbs_structofbill", withFormula).getString("formulajson"));
    }

    /**
     * Saves a structure record holding only the given formulajson and returns its key.
     */
    private static Object store(String formulaJson) {
        DynamicObject bill = Store.newObject("pmbs_structofbill");
        bill.set("formulajson", formulaJson);
        return Store.save(bill);
    }
}
