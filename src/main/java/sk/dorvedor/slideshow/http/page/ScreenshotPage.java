/*
 * Supplies the screenshot template with every display reported by PlatformDependentFactory and the
 * current time in milliseconds; there is no form handling, so GET and POST render the same.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

import sk.dorvedor.slideshow.PlatformDependentFactory;

/**
 * Page for taking screenshots
 *
 */
public class ScreenshotPage extends AbstractTemplatePage {

    public ScreenshotPage(final NanoHTTPD.Method method, final Map<String, String> params) {
        super(method, params);
    }

    /**
     * @see AbstractPage#process()
     */
    @Override
    protected void process() {
        model.put("displays", PlatformDependentFactory.getAllDisplays());
        // The value differs on every request, so each render gets its own timestamp.
        model.put("timestamp", System.currentTimeMillis());
    }

    /**
     * @see AbstractTemplatePage#getTemplateName()
     */
    @Override
    protected String getTemplateName() {
        return "pages/screenshot";
    }
}
