/*
 * Runs an SQL statement and shows its result below a one-line form. process() chooses the
 * statement: a POST runs the submitted text and keeps an escaped copy to echo back, while a GET
 * runs a fixed query listing table names and definitions. writePage() then writes that escaped
 * text and the stored result, so process() has to run before it.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.util.Map;

import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Page for executing SQL query.
 */
public class DatabaseFormPage extends AbstractFormPage {
    /**
     * HTML returned by DatabaseManager.process, or the localized error text followed by the
     * escaped exception message. It is appended to the page as it is.
     */
    private String databaseResult;
    private String escapedSql;

    public DatabaseFormPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("database_connect");
    }

    @Override
    protected void writePage(StringBuilder builder) {
        builder.append("<i>").append(Localization.getString("database_connect_help")).append("</i>"
        ).append("<br><br>"
        ).append("<form method='post'>"
                + "<input type='text' class='textbox' name='text' style='width:550px' value='").append(escapedSql).append("'/>"
        ).append("<input type='submit' class='button' value='").append(Localization.getString("send")).append("'/>"
        ).append("</form>"
        ).append("<br>"
        ).append("<b>").append(Localization.getString("query")).append(": ").append(escapedSql).append("</b>"
        ).append("<br><br>"
        ).append(databaseResult);
    }

    @Override
    protected void process() {
        String sql;
        if (isPost()) {
            sql = params.get("text");
            escapedSql = escapeHTML(sql);
        } else {
            sql = "SELECT table_name AS Table, sql AS Definition FROM information_schema.tables WHERE table_type = 'TABLE'";
            // The default query is not echoed, so both the input box and the query line stay empty
            // on GET.
            escapedSql = "";
        }

        try {
            databaseResult = DatabaseManager.process(sql);
        } catch (SQLException ex) {
            databaseResult = Localization.getString("database_connect_error") + ": " + escapeHTML(ex.getMessage());
        }
    }

}
