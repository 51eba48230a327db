/*
 * Writes a small workbook in both the XLSX and the XLS format and checks the HTML that
 * ExcelConverter.excelToHtml produces from it. Only the active sheet appears, cell text is
 * HTML-escaped, formulas show their computed value, and hidden rows and columns are left out. A
 * text file with a spreadsheet extension must fail with an IOException.
 */
package sk.dorvedor.slideshow.utils.poi.excel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A spreadsheet item is shown as the HTML page ToPlayResolver gets from the converter.
 */
class ExcelConverterTest {

    @TempDir
    Path folder;

    @Test
    void activeSheetIsShownAsTheSpreadsheetShowsIt() throws Exception {
        for (Workbook workbook : new Workbook[]{new XSSFWorkbook(), new HSSFWorkbook()}) {
            workbook.createSheet("Hidden sheet").createRow(0).createCell(0).setCellValue("not shown");
            Sheet sheet = workbook.createSheet("Prices");
            // Index 1 is 'Prices', so the first sheet must not appear, though it holds a value.
            workbook.setActiveSheet(1);
            sheet.createRow(0).createCell(0).setCellValue("Menu & prices");
            Row prices = sheet.createRow(1);
            prices.createCell(0).setCellValue("Coffee");
            // Expected in the HTML as 42, the evaluated result.
            prices.createCell(1).setCellFormula("2*21");
            prices.createCell(2).setCellValue("secret column");
            sheet.setColumnHidden(2, true);
            Row hidden = sheet.createRow(2);
            hidden.createCell(0).setCellValue("secret row");
            hidden.setZeroHeight(true);
            Path file = folder.resolve(workbook instanceof HSSFWorkbook ? "menu.xls" : "menu.xlsx");
            // The workbook is closed along with the stream once written, before excelToHtml opens
            // the file.
            try (OutputStream out = Files.newOutputStream(file); workbook) {
                workbook.write(out);
            }

            String html = ExcelConverter.excelToHtml(file.toString());
            assertTrue(html.contains(">Menu &amp; prices</td>") && html.contains(">Coffee</td>") && html.contains(">42</td>"), html);
            assertFalse(html.contains("secret") || html.contains("not shown"), html);
        }
        // The .xlsx name alone is not enough: content that is not a workbook gives an IOException.
        Path text = Files.writeString(folder.resolve("fake.xlsx"), "not a spreadsheet");
        assertThrows(IOException.class, () -> ExcelConverter.excelToHtml(text.toString()));
    }
}
