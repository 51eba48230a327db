/*
 * Fills the pages/about_software template with the build and version constants, a localized
 * marketing text, and the modification time of the running program's source file.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.localization.Localization;

public class AboutSoftwarePage extends AbstractTemplatePage {

    public AboutSoftwarePage() {
        super(NanoHTTPD.Method.GET, null, null);
    }

    @Override
    protected String getTemplateName() {
        return "pages/about_software";
    }

    @Override
    protected void process() {
        // Get info
        String lastModified = "";
        // A failure reading the file is logged and leaves "uploaded" as an empty string, so the
        // page still renders.
        try {
            File sourceFile = PlatformDependentFactory.getSourceFile();
            // ZonedDateTime.toString gives the ISO form with offset and zone id, in the device's
            // default zone.
            lastModified = ZonedDateTime.ofInstant(Instant.ofEpochMilli(sourceFile.lastModified()), ZoneId.systemDefault()).toString();
        } catch (Exception ex) {
            LOG.error("Can't get last modified date", ex);
        }

        model.put("uploaded", lastModified);
        model.put("build", BuildInfo.BUILD);
        model.put("version", BuildInfo.VERSION);

        if ("SlideShow".equals("SlideShow")) {
            model.put("marketingAppeal", Localization.getString("marketing_appeal"));
        }
    }

}
