/*
 * Exports the upgrade results as a one-sheet .xlsx workbook and hands it to the page as a
 * download. exportExcel writes a header row of five localized titles, then one row per ExcelVo in
 * the same column order. It saves the workbook to a temporary file and passes that file's path to
 * view.download. ExcelVo is the immutable record of where a value was upgraded and what it was
 * before and after.
 */
package kd.pmgt.pmbs.business.helper.dataupgrade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

public class ExcelUtil {

    /** Writes the list as an .xlsx (a header row, then a row per vo) to a temp file and downloads it. */
    public static void exportExcel(IFormView view, List<ExcelVo> list) {
        // try-with-resources closes the workbook on every path, and an IOException from the
        // workbook or the file is rethrown as UncheckedIOException.
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(ResManager.loadKDString("升级结果", "ExcelUtil_0", "pmgt-pmbs-business"));
            writeRow(sheet, 0, ResManager.loadKDString("项目", "ExcelUtil_1", "pmgt-pmbs-business"),
                    ResManager.loadKDString("单据编号", "ExcelUtil_2", "pmgt-pmbs-business"),
                    ResManager.loadKDString("预算项", "ExcelUtil_3", "pmgt-pmbs-business"),
                    ResManager.loadKDString("升级前", "ExcelUtil_4", "pmgt-pmbs-business"),
                    ResManager.loadKDString("升级后", "ExcelUtil_5", "pmgt-pmbs-business"));
            // Data rows start at index 1 because row 0 holds the header, so an empty list gives a
            // sheet with only the header.
            for (int i = 0; i < list.size(); i++) {
                ExcelVo vo = list.get(i);
                writeRow(sheet, i + 1, vo.getProjectName(), vo.getBillNo(), vo.getItemName(), vo.getOldValue(), vo.getNewValue());
            }
            // The file gets the dataupgrade prefix and the .xlsx suffix in the default temporary
            // directory.
            File file = File.createTempFile("dataupgrade", ".xlsx");
            // The stream is closed before the download, so the file is fully written when its path
            // is passed on.
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            view.download(file.getAbsolutePath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeRow(Sheet sheet, int index, String... values) {
        // Cells are written from column 0 in argument order, so callers must pass values in header
        // order.
        Row row = sheet.createRow(index);
        for (int i = 0; i < values.length; i++) {
            row.createCell(i).setCellValue(values[i]);
        }
    }

    /** One upgraded value: where it is and what it was and became. */
    public static class ExcelVo {
        /**
         * Values are fixed at construction; DataUpgradeHelper passes "" as oldValue because it
         * only fills fields that were empty.
         */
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
