/*
 * Base of all file-browser commands: ApiResponder creates one per request, calls process once with
 * the parsed parameters and sends back the returned response.
 */
package sk.dorvedor.slideshow.http.api;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One command of the file browser API (elFinder connector), chosen by {@link ApiResponder}.
 */
public abstract class Command {

    protected static final Logger LOG = LoggerFactory.getLogger(Command.class);

    /**
     * Runs the command.
     *
     * @param params request parameters, each with all its values (e.g. "targets[]")
     * @return response sent to the browser
     */
    public abstract NanoHTTPD.Response process(Map<String, List<String>> params);
}
