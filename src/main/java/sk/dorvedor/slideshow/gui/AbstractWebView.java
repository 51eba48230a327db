/*
 * Defines the operations every web view in the slideshow offers. It also holds the allowed-domain
 * filter that subclasses check before following a redirect. A subclass stores the list passed to
 * loadUrl in allowedDomains and calls isDomainAllowed with each new location.
 */
package sk.dorvedor.slideshow.gui;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javafx.scene.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for web views.
 */
public abstract class AbstractWebView {

    /**
     * Used only to trace blocked redirects.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AbstractWebView.class);

    /**
     * List of allowed domains
     */
    protected volatile List<String> allowedDomains;

    /**
     * Shows the web view
     */
    public abstract void show();

    /**
     * Hides the web view
     */
    public abstract void hide();

    /**
     * Loads page from given URL
     *
     * @param url               URL to download from
     * @param playId            playId of playable requesting this action
     * @param processKeys       `true` if the web view should process keyboard key events
     * @param javascriptCode    JavaScript code to execute after page successfully loads. Can be null
     * @param allowedDomains    List of domains that are allowed in URL redirects. Domains not present in this list will be ignored.
     *                          Can include subdomains (xyz.com allows also for example www.xyz.com). If null or empty, all redirect
     *                          URLs will be processed.
     * @param zoom              Zoom level in percent (100 = 100%) or null for default level
     * @param showProgressBar   `true` if progress bar should be shown
     */
    public abstract void loadUrl(String url, int playId, boolean processKeys, String javascriptCode, List<String> allowedDomains,
            Integer zoom, boolean showProgressBar);

    /**
     * Loads given data as page content
     *
     * @param baseUrl     base URL
     * @param data        HTML data
     * @param mimeType    MIME type
     * @param encoding    encoding or null
     * @param playId      playId of playable requesting this action
     * @param processKeys `true` if the web view should process keyboard key events
     */
    public abstract void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, int playId,
            boolean processKeys);

    /**
     * Returns the internal WebView node in case it should be added to root Node,
     * for example for touch input support
     *
     * @return WebView
     */
    public abstract Node getWebView();

    /**
     * Releases the web view
     */
    public abstract void dispose();

    /**
     * @return `true` if the web is visible
     */
    public abstract boolean isVisible();

    /**
     * Zooms page
     */
    public abstract void zoomIn();

    /**
     * Zooms out page
     */
    public abstract void zoomOut();

    /**
     * Returns `true` if the domain from `url` can be loaded. This method check if domain is in {@link
     * AbstractWebView#allowedDomains} list.
     *
     * @param url URL to check
     * @return `true` if the domain from `url` can be loaded
     */
    protected boolean isDomainAllowed(String url) {
        // A null or empty list turns the filter off, so every URL is allowed.
        if (allowedDomains == null || allowedDomains.isEmpty()) {
            return true;
        }
        try {
            // Only the host part is compared; the scheme, port and path are ignored.
            String requestDomain = new URL(url).getHost();
            for (String allowedDomain : allowedDomains) {
                // Surrounding spaces are trimmed, so a list parsed from text such as "a.com,
                // b.com" still matches.
                allowedDomain = allowedDomain.trim();
                if (requestDomain.equals(allowedDomain) || requestDomain.endsWith("." + allowedDomain)) {
                    return true;
                }
            }
        } catch (MalformedURLException e) {
            // A URL that cannot be parsed is allowed rather than blocked.
            return true;
        }

        // Reached only when a host was parsed and no entry matched.
        LOG.trace("Blocking redirect to {}, because it isn't on the allowed domains list: {}", url, allowedDomains);
        return false;
    }

}
