package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.localization.Localization;

/**
 * Abstract page for HTML form
 */
public abstract class AbstractFormPage {
    protected static final Logger LOG = LoggerFactory.getLogger(AbstractFormPage.class);
    /**
     * addError key for a page-level message. It is shown in the error bubble in place of the
     * generic text.
     */
    protected static final String ROOT_ERROR = "_ROOT_";

    /** Error messages */
    private final Map<String, String> errors = new HashMap<>();

    /** Parameters from form (or query parameters) */
    protected final Map<String, String> params;

    /** Uploaded files */
    protected final Map<String, String> files;

    /** Request method */
    protected final NanoHTTPD.Method method;

    /** Result message to display after successful save */
    protected String resultMessage;

    /** Page to redirect */
    protected String redirectTo;

    public AbstractFormPage(NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) {
        this.params = params;
        this.files = files;
        this.method = method;
    }

    public AbstractFormPage(NanoHTTPD.Method method, Map<String, String> params) {
        this.params = params;
        this.files = null;
        this.method = method;
    }

    /**
     * Get page content.
     *
     * @return page content
     */
    public String getPage() {
        // process runs first and may set redirectTo, errors or resultMessage. On redirect, only
        // the "redirect:" prefixed target is returned and no HTML is built.
        process();
        if (redirectTo != null) {
            return "redirect:" + redirectTo;
        }
        StringBuilder builder = new StringBuilder("<h2>");
        builder.append(getPageHeader()).append("</h2>\n");

        // The success message appears only when there are no errors. With errors, the root error
        // is shown, or else a generic message.
        if (!hasAnyErrors() && resultMessage != null) {
            // Display positive message
            builder.append("<div><div class='okBubble'>").append(resultMessage).append("</div></div>\n");
        } else if (hasAnyErrors()) {
            // Display error message
            builder.append("<div><div class='errorBubble'>");
            String rootError = errors.get(ROOT_ERROR);
            if (rootError != null) {
                builder.append(rootError);
            } else {
                builder.append(Localization.getString("error_processing"));
            }
            builder.append("</div></div>\n");
        }

        // Page content follows the header and the message bubble.
        writePage(builder);

        return builder.toString();
    }

    /**
     * Get page header (title).
     *
     * @return page title
     */
    protected abstract String getPageHeader();

    /**
     * Write contents of page.
     *
     * @param builder target page
     */
    protected abstract void writePage(StringBuilder builder);

    /**
     * Process the page elements (usually form inputs). Could save data to persistence.
     */
    protected abstract void process();

    /**
     * Check if page is submited (POST method).
     *
     * @return
     */
    protected boolean isPost() {
        return method == NanoHTTPD.Method.POST;
    }

    /**
     * Check if page is just viewed (GET method).
     *
     * @return
     */
    protected boolean isGet() {
        return method == NanoHTTPD.Method.GET;
    }

    /**
     * Check if any errors ocured during processing.
     *
     * @return
     */
    protected boolean hasAnyErrors() {
        return !errors.isEmpty();
    }

    /**
     * Add non-blocking error to given field.
     *
     * @param field
     * @param errorDescription
     */
    protected void addError(String field, String errorDescription) {
        // One error per field. A later call for the same field replaces the earlier one.
        errors.put(field, errorDescription);
    }

    /**
     * Check if field should display error decoration. Used in property <b>class</b> of input fields.
     *
     * @param field
     * @return
     */
    protected String hasError(String field) {
        // Returns the CSS class name "error", or an empty string, for use inside a class
        // attribute.
        if (errors.containsKey(field)) {
            return "error";
        }
        return "";
    }

    /**
     * Get actual error of field.
     *
     * @param field
     * @return
     */
    protected String getError(String field) {
        if (errors.containsKey(field)) {
            // The error text is inserted as HTML without escaping.
            return "<span class='error'>" + errors.get(field) + "</span>";
        }
        return "";
    }

    /**
     * Get HTML escaped parameter value.
     *
     * @param field
     * @return
     */
    protected String getParam(String field) {
        // A missing field gives an empty string, so it can go straight into a value attribute.
        String result = params.get(field);
        if (result != null) {
            return escapeHTML(result);
        }
        return "";
    }

    /**
     * Escape special characters in HTML (&lt;, &gt;, &amp;, etc.)
     *
     * @param input text
     * @return escaped text
     */
    public static String escapeHTML(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }

        // "&" must be replaced first, or the entities added by later replacements would be escaped
        // again ("<" would become "&amp;lt;").
        return input.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Write table row with input element.
     *
     * @param builder
     * @param field (input) name of element
     * @param type (input) type of element
     * @param description label of element
     */
    protected void writeFormTableLine(StringBuilder builder, String field, String type, String description) {
        writeFormTableLine(builder, field, type, description, null);
    }

    /**
     * Write table row with input element. With help (tooltip)
     *
     * @param builder
     * @param field (input) name of element
     * @param type (input) type of element
     * @param description label of element
     * @param help help text (can be null)
     */
    protected void writeFormTableLine(StringBuilder builder, String field, String type, String description, String help) {
        // The "color" type is rendered as a text input with the colorPicker class. The value is
        // always escaped through getParam.
        builder.append("<tr><td>").append(description).append(": </td><td><input type='").append(type.equals("color") ? "text" : type)
                .append("' name='").append(field).append("' id='").append(field).append("' ");
        // File inputs get no class and no error decoration.
        if (!type.contains("file")) {
            builder.append(type.contains("color") ? "class='colorPicker " : "class='textbox ").append(hasError(field)).append("' ");
        }
        builder.append("value='").append(getParam(field)).append("'/> ");

        // Write help
        if (help != null) {
            appendHelp(builder, help);
        }
        // And error, just in case
        builder.append(getError(field)).append("</td></tr>");
    }

    /**
     * Write table row with checkbox input element.
     *
     * @param builder
     * @param field (input) name of element
     * @param description label of element
     */
    protected void writeCheckboxTableLine(StringBuilder builder, String field, String description, String help, boolean disabled) {
        // Display checkbox and for it hidden real value with same name
        builder.append("<tr><td><label for='").append(field).append("0'>").append(description).append(":</label> </td><td><input type='checkbox' id='").append(field)
                .append("0' onchange='document.getElementById(\"").append(field).append("1\").value = this.checked;' ")
                .append("true".equalsIgnoreCase(params.get(field)) ? "checked" : "").append(disabled ? " disabled" : "").append("/><input type='hidden' id='").append(field).append("1' name='").append(field).append("' value='").append(getParam(field)).append("'/>");

        // Write help
        if (help != null) {
            appendHelp(builder, help);
        }

        builder.append("</td></tr>");
    }

    /**
     * Appends help icon with tooltip.
     *
     * @param builder
     * @param help
     */
    protected void appendHelp(StringBuilder builder, String help) {
        // Help text is inserted as HTML without escaping.
        builder.append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>").append(help).append("</span></span> ");
    }

    /**
     * Write table row with checkbox input element.
     *
     * @param builder
     * @param field (input) name of element
     * @param description label of element
     */
    protected void writeCheckboxTableLine(StringBuilder builder, String field, String description) {
        // The visible checkbox has no name. Only the hidden input is submitted, and onchange keeps
        // its value at "true" or "false", so an unchecked box still sends "false".
        writeCheckboxTableLine(builder, field, description, null, false);
    }

    /**
     * Write table row with checkbox input element.
     *
     * @param builder
     * @param field (input) name of element
     * @param description label of element
     * @param help help text (can be {@code null})
     */
    protected void writeCheckboxTableLine(StringBuilder builder, String field, String description, String help) {
        writeCheckboxTableLine(builder, field, description, help, false);
    }
}
