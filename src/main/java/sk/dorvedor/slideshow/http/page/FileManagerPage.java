/*
 * Renders a page that only loads the elFinder script through RequireJS into a placeholder
 * container. The page has no form handling, so process() is empty and the constructor fixes the
 * method to GET with no parameters. The build date is added as a query string so browsers fetch
 * main.js again after each build.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Page for file managing of content directory.
 */
public class FileManagerPage extends AbstractFormPage {
	
    public FileManagerPage() {
        super(NanoHTTPD.Method.GET, null);
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("file_manager");
    }

    @Override
    protected void writePage(StringBuilder builder) {
        builder.append(""
                + "<script data-main='/web/elfinder/main.js?t=")
                .append(BuildInfo.BUILD_DATE)
                .append("' src='/web/require.min.js?t=1'></script>"
                + "<div id='elfinder'>Loading...</div>"
        );
    }

    @Override
    protected void process() {
    }

}
