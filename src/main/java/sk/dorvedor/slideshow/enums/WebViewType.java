package sk.dorvedor.slideshow.enums;

/**
 * Engine that shows web pages (setting WEBVIEW_TYPE).
 */
public enum WebViewType {

    /**
     * JavaFX WebView.
     */
    NATIVE_WEBKIT,
    /**
     * Chromium with hardware-accelerated rendering.
     */
    CHROMIUM_HARDWARE

}
