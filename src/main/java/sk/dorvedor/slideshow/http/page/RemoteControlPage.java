/*
 * Gives the remote control template two flags: whether root access or Windows is present, and
 * whether the host is Windows.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

import sk.dorvedor.slideshow.utils.Shell;

/**
 * Remote control.
 */
public class RemoteControlPage extends AbstractTemplatePage {

    public RemoteControlPage(final NanoHTTPD.Method method, final Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected void process() {
        // Windows hosts are reported as rooted even without root access.
        model.put("rooted", Shell.isRootEnabled() || Shell.IS_WINDOWS);
        model.put("windows", Shell.IS_WINDOWS);
    }

    @Override
    protected String getTemplateName() {
        return "pages/remote_control";
    }

}
