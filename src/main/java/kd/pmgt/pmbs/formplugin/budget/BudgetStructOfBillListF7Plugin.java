/*
 * Rewrites the rows a list data source returns before they are shown. Each page fetched by the
 * standard provider has its formulajson field, when not blank, parsed as a CRFormula and replaced
 * with that formula's expression description, so the list shows readable condition text instead of
 * raw JSON.
 */
package kd.pmgt.pmbs.formplugin.budget;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.pmgt.pmbs.formplugin.AbstractPmbsListPlugin;

import org.apache.commons.lang3.StringUtils;

public class BudgetStructOfBillListF7Plugin extends AbstractPmbsListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider(){

            @Override
            public DynamicObjectCollection getData(int startRow, int pageSize) {
                DynamicObjectCollection collection = super.getData(startRow, pageSize);
                for (DynamicObject dyn : collection) {
                    String formulaJson = dyn.getString("formulajson");
                    if (StringUtils.isNotBlank(formulaJson)) {
                        // Blank values are skipped, so rows with no formula keep their value. The
                        // replacement is made only on the returned page collection.
                        CRFormula formula = (CRFormula)SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
                        String conditionDesc = formula.getExprDesc();
                        dyn.set("formulajson", conditionDesc);
                    }
                }
                return collection;
            }
        });
    }
}
