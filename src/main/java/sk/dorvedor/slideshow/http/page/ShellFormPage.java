/*
 * Offers a single shell action: on a POST with an enableAdb field it runs a command chain through
 * Shell that sets the ADB TCP port and restarts adbd, then reports the outcome. The template is
 * also told whether the device is rooted and not running on Windows.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.Map;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.utils.Shell;

/**
 * Form with shell commands. Now it only allows enabling ADB
 *
 */
public class ShellFormPage extends AbstractTemplatePage {

    public ShellFormPage(final NanoHTTPD.Method method, final Map<String, String> params) {
        super(method, params);
    }

    /**
     * @see AbstractPage#process()
     */
    @Override
    protected void process() {
        // Only the presence of enableAdb matters; its value is ignored.
        if (isPost() && params.containsKey("enableAdb")) {
            try {
                LOG.info("Enabling ADB");
                int code = Shell.process("setprop service.adb.tcp.port 5555;stop adbd;start adbd", true);
                // Exit code 0 counts as success; the message pairs the device IP with the same
                // port that the command set.
                if (code == 0) {
                    resultMessage = "ADB was enabled, you can connect using \"adb connect " + PlatformDependentFactory.getNetworkInfo().getIpAddress() + ":5555\"";
                } else {
                    addError("_ROOT_", "Can't enable ADB on this device");
                }
            } catch (IOException | InterruptedException ex) {
                addError("_ROOT_", "Can't enable ADB on this device: " + ex);
            }
        }
        model.put("rooted", Shell.isRootEnabled() && !Shell.IS_WINDOWS);
    }

    /**
     * @see AbstractTemplatePage#getTemplateName()
     */
    @Override
    protected String getTemplateName() {
        return "pages/shell";
    }
}
