/*
 * Renders the active sheet of a workbook as one self-contained HTML table. excelToHtml opens the
 * file read-only, works out which cells start a merged region and which are covered by one, and
 * takes the grid width from the widest row. It then writes one tr per row and one td per column,
 * skipping hidden rows, hidden columns and covered cells. For each existing cell, getCellStyle
 * turns alignment, wrapping, solid fill and font into inline CSS, with getFontColor and toHex
 * giving colours as "#rrggbb", and escape turns the formatted value into HTML text.
 * Try-with-resources closes the workbook once the string is built.
 */
package sk.dorvedor.slideshow.utils.poi.excel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.ExtendedColor;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a spreadsheet to an HTML page, so it can be shown like any other HTML content. Only the
 * active sheet is converted. Old .xls files are read by POI itself; .xlsx files need the OOXML
 * part of POI (poi-ooxml) on the class path, otherwise the file can't be opened.
 */
public class ExcelConverter {

    private static final Logger LOG = LoggerFactory.getLogger(ExcelConverter.class);

    /**
     * Reads the spreadsheet and returns a whole HTML document with one table. Cell values are
     * formatted as the spreadsheet shows them (formulas evaluated), merged cells become colspan and
     * rowspan, hidden rows and columns are left out, and basic cell styles (bold, italic, size,
     * colours, alignment, wrapping) are kept.
     *
     * @param fileName path to the .xls or .xlsx file
     * @return HTML document
     * @throws IOException if the file can't be read or isn't a spreadsheet
     */
    public static String excelToHtml(String fileName) throws IOException {
        // No password and read-only mode, so the file on disk is not written to.
        try (Workbook workbook = WorkbookFactory.create(new File(fileName), null, true)) {
            Sheet sheet = workbook.getSheetAt(workbook.getActiveSheetIndex());
            LOG.debug("Converting sheet '{}' of '{}' to HTML", sheet.getSheetName(), fileName);
            DataFormatter formatter = new DataFormatter();
            // Lets the fallback below, which formats without an evaluator, show a formula's cached
            // result instead of its formula text.
            formatter.setUseCachedValuesForFormulaCells(true);
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();

            // Top-left cell of each merged region -> region; other cells of a region are skipped
            Map<String, CellRangeAddress> mergedStarts = new HashMap<>();
            // Keys are "row:column"; covered cells get no td because the start cell's colspan and
            // rowspan take their place.
            Set<String> mergedCovered = new HashSet<>();
            for (CellRangeAddress region : sheet.getMergedRegions()) {
                // A region over rows 1-2 and columns 1-2 is stored under "1:1", and "1:2", "2:1"
                // and "2:2" go into mergedCovered.
                mergedStarts.put(region.getFirstRow() + ":" + region.getFirstColumn(), region);
                for (int r = region.getFirstRow(); r <= region.getLastRow(); r++) {
                    for (int c = region.getFirstColumn(); c <= region.getLastColumn(); c++) {
                        if (r != region.getFirstRow() || c != region.getFirstColumn()) {
                            mergedCovered.add(r + ":" + c);
                        }
                    }
                }
            }

            // getLastCellNum is one past the last cell index (-1 for a row without cells, which
            // max ignores), so lastColumn is the column count of the widest row; shorter rows are
            // padded with empty cells.
            int lastColumn = 0;
            for (Row row : sheet) {
                lastColumn = Math.max(lastColumn, row.getLastCellNum());
            }

            StringBuilder html = new StringBuilder();
            // Cells don't wrap by default, and getCellStyle overrides that per cell; the fixed
            // layout makes the col widths below decide the column sizes.
            html.append("<!DOCTYPE html><html><head><meta charset='utf-8'><style>")
                    .append("body{margin:0;background:#fff;font-family:sans-serif;}")
                    .append("table{border-collapse:collapse;table-layout:fixed;}")
                    .append("td{border:1px solid #d0d0d0;padding:2px 4px;overflow:hidden;white-space:nowrap;vertical-align:bottom;}")
                    .append("</style></head><body><table><colgroup>");
            // Hidden columns are skipped here exactly as in the rows, so each col stays lined up
            // with its td.
            for (int c = 0; c < lastColumn; c++) {
                if (!sheet.isColumnHidden(c)) {
                    html.append("<col style='width:").append(Math.round(sheet.getColumnWidthInPixels(c))).append("px'>");
                }
            }
            html.append("</colgroup>");

            // Missing rows inside the range still get an empty tr so later rows and rowspans keep
            // their place; the r >= 0 test ends the loop at once when the first row number is
            // negative.
            for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum() && r >= 0; r++) {
                Row row = sheet.getRow(r);
                // Zero height marks a hidden row.
                if (row != null && row.getZeroHeight()) {
                    continue;
                }
                html.append("<tr");
                if (row != null) {
                    // Missing rows get no height and take the browser's default.
                    html.append(" style='height:").append(Math.round(row.getHeightInPoints())).append("pt'");
                }
                html.append('>');
                for (int c = 0; c < lastColumn; c++) {
                    if (sheet.isColumnHidden(c) || mergedCovered.contains(r + ":" + c)) {
                        continue;
                    }
                    // Missing cells still produce an empty td, which keeps the columns aligned.
                    Cell cell = row != null ? row.getCell(c) : null;
                    html.append("<td");
                    CellRangeAddress region = mergedStarts.get(r + ":" + c);
                    if (region != null) {
                        // Spans are written only when larger than one: columns 1 to 2 give
                        // colspan='2'.
                        if (region.getLastColumn() > region.getFirstColumn()) {
                            html.append(" colspan='").append(region.getLastColumn() - region.getFirstColumn() + 1).append('\'');
                        }
                        if (region.getLastRow() > region.getFirstRow()) {
                            html.append(" rowspan='").append(region.getLastRow() - region.getFirstRow() + 1).append('\'');
                        }
                    }
                    if (cell != null) {
                        String style = getCellStyle(workbook, cell.getCellStyle());
                        if (!style.isEmpty()) {
                            html.append(" style='").append(style).append('\'');
                        }
                    }
                    html.append('>');
                    if (cell != null) {
                        String value;
                        try {
                            // Gives the text the spreadsheet shows, with number and date formats
                            // applied and formulas evaluated.
                            value = formatter.formatCellValue(cell, evaluator);
                        } catch (RuntimeException ex) {
                            // A formula POI can't evaluate shows its cached value
                            value = formatter.formatCellValue(cell);
                        }
                        // Escaped after formatting, so a value such as "<b>" shows as those
                        // characters.
                        html.append(escape(value));
                    }
                    html.append("</td>");
                }
                html.append("</tr>");
            }
            html.append("</table></body></html>");
            return html.toString();
        }
    }

    /**
     * Builds inline CSS declarations, each ending in ';'. Left and general alignment add nothing
     * because they match the td default, and centre-across-selection is shown as plain centre.
     */
    private static String getCellStyle(Workbook workbook, CellStyle cellStyle) {
        StringBuilder style = new StringBuilder();
        switch (cellStyle.getAlignment()) {
            case CENTER:
            case CENTER_SELECTION:
                style.append("text-align:center;");
                break;
            case RIGHT:
                style.append("text-align:right;");
                break;
            case JUSTIFY:
                style.append("text-align:justify;");
                break;
            default:
                break;
        }
        if (cellStyle.getWrapText()) {
            style.append("white-space:normal;");
        }
        // Only solid fills keep their colour; patterned fills get no background.
        if (cellStyle.getFillPattern() == FillPatternType.SOLID_FOREGROUND) {
            String color = toHex(cellStyle.getFillForegroundColorColor());
            if (color != null) {
                style.append("background:").append(color).append(';');
            }
        }
        Font font = workbook.getFontAt(cellStyle.getFontIndex());
        if (font.getBold()) {
            style.append("font-weight:bold;");
        }
        if (font.getItalic()) {
            style.append("font-style:italic;");
        }
        if (font.getUnderline() != Font.U_NONE) {
            style.append("text-decoration:underline;");
        }
        // Always written, e.g. "font-size:11pt;".
        style.append("font-size:").append(font.getFontHeightInPoints()).append("pt;");
        String fontColor = getFontColor(workbook, font);
        if (fontColor != null) {
            style.append("color:").append(fontColor).append(';');
        }
        return style.toString();
    }

    /**
     * Returns the font colour as "#rrggbb", or null for the default colour, in which case no color
     * declaration is written.
     */
    private static String getFontColor(Workbook workbook, Font font) {
        if (workbook instanceof HSSFWorkbook) {
            if (font.getColor() == HSSFFont.COLOR_NORMAL) {
                return null;
            }
            // Old-format fonts hold a palette index, which is resolved through the workbook's
            // palette; a null colour falls through toHex's instanceof tests to null.
            return toHex(((HSSFWorkbook) workbook).getCustomPalette().getColor(font.getColor()));
        }
        // OOXML fonts keep their RGB colour outside the common interface (getXSSFColor of the
        // poi-ooxml font class), so it is looked up by name
        try {
            // getMethod finds only public methods; a font class without it throws
            // NoSuchMethodException, and failures inside the call come as
            // InvocationTargetException, both caught below.
            Method method = font.getClass().getMethod("getXSSFColor");
            Object color = method.invoke(font);
            // The instanceof test also covers a null result.
            if (color instanceof Color) {
                return toHex((Color) color);
            }
        } catch (ReflectiveOperationException ex) {
            // Logged at trace level because fonts without such a colour are normal here.
            LOG.trace("Font has no RGB colour: {}", ex.toString());
        }
        return null;
    }

    /**
     * Turns a POI colour into "#rrggbb", or null for automatic, unknown or empty colours.
     */
    private static String toHex(Color color) {
        if (color instanceof HSSFColor) {
            HSSFColor hssfColor = (HSSFColor) color;
            // The automatic colour means "default", not black
            if (hssfColor.getIndex() == HSSFColor.HSSFColorPredefined.AUTOMATIC.getIndex()) {
                return null;
            }
            // The triplet holds 0-255 values, so {255, 0, 0} gives "#ff0000".
            short[] triplet = hssfColor.getTriplet();
            return String.format(Locale.US, "#%02x%02x%02x", triplet[0], triplet[1], triplet[2]);
        } else if (color instanceof ExtendedColor) {
            ExtendedColor extendedColor = (ExtendedColor) color;
            if (extendedColor.isAuto()) {
                return null;
            }
            // The tint is applied first, so theme colours that are lightened or darkened keep
            // their shade.
            byte[] rgb = extendedColor.getRGBWithTint();
            if (rgb == null) {
                // An indexed colour stores no RGB; it comes from the palette
                rgb = extendedColor.getRGB();
            }
            if (rgb == null) {
                return null;
            }
            // ARGB or RGB; the last three bytes are the colour
            int offset = rgb.length - 3;
            // The & 0xff turns Java's signed bytes into 0-255: byte -1 prints as "ff".
            return String.format(Locale.US, "#%02x%02x%02x", rgb[offset] & 0xff, rgb[offset + 1] & 0xff, rgb[offset + 2] & 0xff);
        }
        return null;
    }

    /**
     * Escapes the characters that HTML treats specially, so cell text shows as written, and turns
     * '\n' into <br> because cells don't wrap by default.
     */
    private static String escape(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '<':
                    builder.append("&lt;");
                    break;
                case '>':
                    builder.append("&gt;");
                    break;
                case '&':
                    builder.append("&amp;");
                    break;
                case '"':
                    builder.append("&quot;");
                    break;
                case '\'':
                    builder.append("&#39;");
                    break;
                case '\n':
                    builder.append("<br>");
                    break;
                default:
                    builder.append(ch);
                    break;
            }
        }
        return builder.toString();
    }

    /**
     * Only static methods are used, so no instances are made.
     */
    private ExcelConverter() {
    }
}
