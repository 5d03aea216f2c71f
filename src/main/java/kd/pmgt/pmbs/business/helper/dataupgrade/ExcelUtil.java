package kd.pmgt.pmbs.business.helper.dataupgrade;

import java.util.List;

import kd.bos.form.IFormView;

public class ExcelUtil {

    public static void exportExcel(IFormView view, List<ExcelVo> list) {
        throw new UnsupportedOperationException("issue 5");
    }

    /** One upgraded value: where it is and what it was and became. */
    public static class ExcelVo {
        private final String projectName;
        private final String billNo;
        private final String itemName;
        private final String oldValue;
        private final String newValue;

        public ExcelVo(String projectName, String billNo, String itemName, String oldValue, String newValue) {
            this.projectName = projectName;
            this.billNo = billNo;
            this.itemName = itemName;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        public String getProjectName() {
            return projectName;
        }

        public String getBillNo() {
            return billNo;
        }

        public String getItemName() {
            return itemName;
        }

        public String getOldValue() {
            return oldValue;
        }

        public String getNewValue() {
            return newValue;
        }
    }
}
