package sk.dorvedor.slideshow.http.api.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.JsonUtils;
import sk.dorvedor.slideshow.http.api.JsonCommand;

/**
 * Lists files and directories under the content root whose names contain the query parameter q.
 */
public class SearchCommand extends JsonCommand {

    @Override
    protected JsonObject processToJson(Map<String, List<String>> params) throws Exception {
        // Get filter string
        String search = params.get("q").get(0);

        JsonArray array = new JsonArray();

        // Create filter and search for files
        IOFileFilter filter = new ContainsFileFilter(search);
        // Every directory is descended into; only entries whose own name
        // contains the query are results.
        File root = new File(FileConstants.CONTENT_PATH);
        for (File file : FileUtils.listFilesAndDirs(root, filter, TrueFileFilter.INSTANCE)) {
            // The content folder itself is always listed first, it is no result
            if (!file.equals(root) && filter.accept(file)) {
                array.add(getFileInfo(file));
            }
        }

        return JsonUtils.toJson("files", array);
    }

    /**
     * Filter that accepts only files with filter string in name
     */
    private static class ContainsFileFilter implements IOFileFilter {
        private final String filter;

        public ContainsFileFilter(String filter) {
            this.filter = filter;
        }

        @Override
        public boolean accept(File file) {
            // Case-sensitive substring match. An empty query matches every name.
            return file.getName().contains(filter);
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.contains(filter);
        }
    }

}
