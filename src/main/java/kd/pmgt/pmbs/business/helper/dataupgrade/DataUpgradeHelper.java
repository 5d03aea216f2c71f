package kd.pmgt.pmbs.business.helper.dataupgrade;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

public class DataUpgradeHelper {

    public static Set<Long> getUpdatedProject() {
        throw new UnsupportedOperationException("issue 4");
    }

    public static void fillTreeEntryByEntryEntity(DynamicObjectCollection rows, IFormView view) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static List<ExcelUtil.ExcelVo> updateProBudgetData(List<Long> projectIds) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static List<ExcelUtil.ExcelVo> updateCostItemData(List<Long> projectIds) {
        throw new UnsupportedOperationException("issue 5");
    }
}
