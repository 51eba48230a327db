/*
 * Lists the files in the font folder, each with its own delete button, and offers an upload form.
 * One POST can carry both a URL-encoded file name to delete and an uploaded file under "font";
 * after either change the platform reloads its fonts. writePage() reads the folder again on every
 * render, so the list always shows the folder as it is at that moment.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.FileUtils2;

/**
 * Page for fonts management.
 */
public class FontsFormPage extends AbstractFormPage {
    
    public FontsFormPage(NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) {
        super(method, params, files);
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("fonts");
    }

    @Override
    protected void writePage(StringBuilder builder) {
        builder.append("<i>").append(Localization.getString("fonts_info")).append("</i>");
        
        builder.append("<h3>").append(Localization.getString("fonts_list")).append("</h3><table border='0'>");
        
        // File.list() returns null when the folder is missing or unreadable, and that case is
        // shown the same way as an empty folder.
        String[] files = new File(FileConstants.FONT_PATH).list();
        if (files == null || files.length == 0) {
            builder.append("<p>").append(Localization.getString("fonts_list_empty")).append("</p>");
        } else {
            try {
                for (String file : files) {                
                    appendFileRow(builder, file);
                }
            } catch (UnsupportedEncodingException ex) {
                // Every JVM supports UTF-8, so this only turns the checked exception into an
                // unchecked one.
                throw new RuntimeException("Doesn't know UTF-8?", ex);
            }    
        }
        
        builder.append("</table>");
        
        builder.append("<h3>").append(Localization.getString("font_upload")
        ).append("</h3>"
                + "<form method='post' action='/fonts' enctype='multipart/form-data'>"
                + "<table>"
        );
        writeFormTableLine(builder, "font", "file' accept='.ttf,.otf", Localization.getString("font_file"));
        builder.append("</table>"
                + "<input type='submit' class='button' value='").append(Localization.getString("upload")).append("'>"
                + "</form>"
                + "<br><br>"
        );
    }

    @Override
    protected void process() {
        if (isPost()) {
            String delete = params.get("delete");
            // ".." is checked on the raw value here and again after decoding, because a
            // percent-encoded name only shows its dots once it is decoded.
            if (delete != null && !delete.isEmpty() && !delete.contains("..")) {
                try {
                    String fileName = URLDecoder.decode(delete, "UTF-8");
                    // the decoded name must not leave the font folder either
                    if (!fileName.contains("..")) {
                        File file = new File(FileConstants.FONT_PATH, fileName);
                        LOG.debug("Deleting font '{}'", file.getAbsolutePath());
                        // A failed delete is only logged. Fonts are reloaded below either way,
                        // even when the decoded name was rejected.
                        if (!file.delete()) {
                            LOG.warn("Can't delete font '{}'", file.getAbsolutePath());
                        }
                    }
                } catch (UnsupportedEncodingException ex) {
                    throw new RuntimeException("Doesn't know UTF-8?", ex);
                }
                
                PlatformDependentFactory.reloadFonts();
            }

            // files maps the form field to the path of the temporary upload, while params holds
            // the original file name under the same key.
            String font = files.get("font");
            
            if (font != null && !font.isEmpty()) {
                // The uploaded name is passed through FileUtils2.makeUniformString before it
                // becomes the target name. If a file with that name already exists, moveFile
                // throws, and the failure is reported as a form error on the font field.
                File fontFile = new File(FileConstants.FONT_PATH, FileUtils2.makeUniformString(params.get("font")));
                try {
                    FileUtils.moveFile(new File(font), fontFile);
                    LOG.debug("Created font '{}'", fontFile.getAbsolutePath());
                    PlatformDependentFactory.reloadFonts();
                } catch (IOException ex) {
                    LOG.warn("Can't add new font", ex);
                    addError("font", Localization.getString("font_add_failed"));
                }
            }
        }
    }

    /**
     * Writes one table row: the escaped name for display, plus a POST form whose hidden delete
     * value is the URL-encoded name, which process() decodes again.
     */
    private void appendFileRow(StringBuilder builder, String file) throws UnsupportedEncodingException {
        builder.append("<tr><td>")
        .append(escapeHTML(file))
        .append("</td><td><form method='post' action='/fonts'><input type='hidden' name='delete' value='")
        .append(URLEncoder.encode(file, "UTF-8"))
        .append("'/><input type='submit' class='link' value='").append(Localization.getString("delete")).append("'/></form></td></tr>");
    }

}
