package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.http.page.velocity.EscapeDirective;
import sk.dorvedor.slideshow.http.page.velocity.LocalizationDirective;

/**
 * Abstract page rendered from a Velocity template
 */
public abstract class AbstractTemplatePage {
    protected static final Logger LOG = LoggerFactory.getLogger(AbstractTemplatePage.class);
    protected static final String ROOT_ERROR = "_ROOT_";
    /**
     * One engine is shared by all template pages and configured once in the static block below.
     */
    private static VelocityEngine velocity = new VelocityEngine();

    /** Error messages */
    private final Map<String, String> errors = new HashMap<>();

    /** Parameters from form (or query parameters) */
    protected final Map<String, String> params;

    /** Uploaded files */
    protected final Map<String, String> files;

    /** Request method */
    protected final NanoHTTPD.Method method;

    /** Model of parameters */
    protected final Map<String, Object> model = new HashMap<>();

    /** Result message to display after successful save */
    protected String resultMessage;

    /** Page to redirect */
    protected String redirectTo;

    static {
        Properties props = new Properties();
        props.setProperty("resource.loader", "classpath");
        props.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        // With caching on and a check interval of 0, each template is loaded once and not reloaded
        // from the classpath.
        props.setProperty("classpath.resource.loader.cache", "true");
        props.setProperty("classpath.resource.loader.modificationCheckInterval ", "0");
        // Registers the custom directives for every template.
        props.setProperty("userdirective", LocalizationDirective.class.getName() + "," + EscapeDirective.class.getName());
        // Listing UberspectPublicFields first lets templates read public fields directly, with
        // normal getter lookup as the fallback.
        props.setProperty("runtime.introspector.uberspect",
                "org.apache.velocity.util.introspection.UberspectPublicFields, org.apache.velocity.util.introspection.UberspectImpl");
        // Removes the whitespace and line breaks of lines that hold only directives.
        props.setProperty("space.gobbling", RuntimeConstants.SpaceGobbling.LINES.name());
        velocity.init(props);
    }

    public static VelocityEngine getVelocity() {
        return velocity;
    }

    public AbstractTemplatePage(NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) {
        this.params = params;
        this.files = files;
        this.method = method;
    }

    public AbstractTemplatePage(NanoHTTPD.Method method, Map<String, String> params) {
        this.params = params;
        this.files = null;
        this.method = method;
    }

    /**
     * Get filled template.
     *
     * @return page content
     */
    public String getPage() {
        // process runs before rendering and may set redirectTo, errors, resultMessage and the
        // model. On redirect, no template is rendered.
        process();
        if (redirectTo != null) {
            return "redirect:" + redirectTo;
        }

        // Context
        VelocityContext context = new VelocityContext();
        context.put("errors", errors);
        context.put("params", params);
        context.put("resultMessage", resultMessage);
        // Model entries are added last, so a model key named "errors", "params" or "resultMessage"
        // replaces the built-in value.
        for (Map.Entry<String, Object> entry : model.entrySet()) {
            context.put(entry.getKey(), entry.getValue());
        }

        // Generate output
        StringWriter sw = new StringWriter(128);
        getTemplate().merge(context, sw);
        return sw.toString();
    }

    public Template getTemplate() {
        // Example: "pages/about_hardware" loads "/templates/web-interface/pages/about_hardware.vm"
        // from the classpath.
        return AbstractTemplatePage.getVelocity().getTemplate("/templates/web-interface/" + getTemplateName() + ".vm");
    }

    /**
     * Add non-blocking error to given field.
     *
     * @param field
     * @param errorDescription
     */
    protected void addError(String field, String errorDescription) {
        errors.put(field, errorDescription);
    }

    /**
     * Process the page elements (usually form inputs). Could save data to persistence.
     */
    protected abstract void process();

    /**
     * Check if any errors ocured during processing.
     *
     * @return
     */
    protected boolean hasAnyErrors() {
        return !errors.isEmpty();
    }

    protected abstract String getTemplateName();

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
}
