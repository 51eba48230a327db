/*
 * Renders and handles the login form. process first drops any rejected redirect target. On POST it
 * requires a non-empty username and password, then asks the Authenticator for a cookie: a null
 * cookie records bad credentials, otherwise redirectTo is set. The caller reads the cookie through
 * getCookie after process has run. writePage shows the form, passes the redirect on in a hidden
 * field, and after a refused login may offer a password reset.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.http.Authenticator;
import sk.dorvedor.slideshow.http.HttpCookie;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Page for logging in.
 * 
 */
public class LoginFormPage extends AbstractFormPage {
    private final Authenticator authenticator;
    private final Map<String, String> headers;
    /**
     * Stays null unless the authenticator accepted the credentials.
     */
    private HttpCookie cookie;
    /**
     * Target to open after login, carried through the form in a hidden field. It is kept only when
     * isSafeRedirect accepts it.
     */
    private String redirect;
    /**
     * True only when the authenticator refused the credentials, not when a field was empty.
     * Together with ALLOW_RESET_PASSWORD, it gates the reset-password offer.
     */
    private boolean badCredentials;

    public LoginFormPage(Authenticator authenticator, NanoHTTPD.Method method, Map<String, String> params,
            Map<String, String> headers) {
        super(method, params);

        this.authenticator = authenticator;
        this.headers = headers;
    }

    public HttpCookie getCookie() {
        return cookie;
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("login");
    }

    @Override
    protected void writePage(StringBuilder builder) {
        builder.append("").append(Localization.getString("login_info")).append("");
        builder.append("<form method='post'><table>");
        // The type string closes its own quote so that an autofocus attribute lands inside the
        // generated input tag.
        writeFormTableLine(builder, "username", "text' autofocus='true", Localization.getString("username"));
        writeFormTableLine(builder, "password", "password", Localization.getString("password"));
        writeCheckboxTableLine(builder, "remember", Localization.getString("login_remember"));
        builder.append("</table>");
        if (redirect != null) {
            builder.append("<input type='hidden' name='redirect' value='").append(escapeHTML(redirect)).append("'>");
        }
        builder.append("<input type='submit' class='button' value='").append(Localization.getString("login"))
                .append("'/></form>");
        if (UserSettings.ALLOW_RESET_PASSWORD.getBoolean() && badCredentials) {
            // The reset link is offered only while system uptime is below
            // ResetPasswordPage.UPTIME_LIMIT_MILLIS; after that an uptime notice is shown instead.
            if (PlatformDependentFactory.getSystemUptime() < ResetPasswordPage.UPTIME_LIMIT_MILLIS) {
                builder.append("<br><a href='/reset_password' class='button'>")
                        .append(Localization.getString("reset_admin_password")).append("</a>");
            } else {
                builder.append("")
                        .append(Localization.getString("reset_password_uptime"))
                        .append("");
            }
        }
    }

    public static boolean isSafeRedirect(String redirect) {
        if (redirect == null || !redirect.startsWith("/") || redirect.startsWith("//") 
                || redirect.startsWith("/\\")) {
            return false;
        }
        for (int i = 0; i < redirect.length(); i++) {
            char ch = redirect.charAt(i);
            if (ch < 32 || ch == 127) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void process() {
        redirect = params.get("redirect");
        if (!isSafeRedirect(redirect)) {
            redirect = null;
        }
        if (isPost()) {
            String username = params.get("username");
            if (username == null || username.isEmpty()) {
                addError("username", Localization.getString("username_empty"));
            }
            String password = params.get("password");
            if (password == null || password.isEmpty()) {
                addError("password", Localization.getString("password_empty"));
            }
            // Remember-me is on only for the exact value "true".
            boolean remember = "true".equals(params.get("remember"));
            if (!hasAnyErrors()) {
                // The "tunneled" header is parsed as a boolean, so an absent or non-"true" value
                // gives false.
                cookie = authenticator.generateCookie(username, password, remember,
                        Boolean.parseBoolean(headers.get("tunneled")));
                if (cookie == null) {
                    badCredentials = true;
                    addError("password", Localization.getString("bad_username_or_password"));
                } else {
                    // A missing or rejected redirect sends the user to "/".
                    redirectTo = (redirect == null) ? "/" : redirect;
                }
            }
        }
    }

}
