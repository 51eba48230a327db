/*
 * Streams the file whose hash is in "target" back to the client through
 * HttpServer.serveFileInternal, using the request headers given when the command was built.
 */
package sk.dorvedor.slideshow.http.api.impl;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.http.api.Command;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * elFinder API - file command
 */
public class FileCommand extends Command {

    /**
     * Request headers passed along with every file this command serves.
     */
    private final Map<String, String> headers;

    public FileCommand(final Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public NanoHTTPD.Response process(final Map<String, List<String>> params) {
        final File file = FileHashUtils.resolveHash(params.get("target").get(0));
        return HttpServer.serveFileInternal(file, headers);
    }
}
