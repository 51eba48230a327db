/*
 * Edits trigger scripts: each render loads the saved workspace and the debug flag into the model.
 * A POST either toggles debug mode, when a debug field is present, or saves the posted workspace
 * and code and reinitializes TriggerProcessor with that code. I/O failures become a visible error,
 * while execution or interruption failures abort the page with a RuntimeException.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import sk.dorvedor.slideshow.triggers.TriggerProcessor;
import sk.dorvedor.slideshow.triggers.TriggersUtils;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Form for creating triggers
 *
 */
public class TriggersFormPage extends AbstractTemplatePage {

    public TriggersFormPage(final NanoHTTPD.Method method, final Map<String, String> params) {
        super(method, params);
    }

    /**
     * @see AbstractPage#process()
     */
    @Override
    protected void process() {
        try {
            if (isPost()) {
                processPost();
            }

            model.put("inputWorkspace", TriggersUtils.loadWorkspace());
            model.put("debug", TriggerProcessor.isDebugOn());
        } catch (IOException ex) {
            LOG.error("Can't manipulate with triggers files", ex);
            addError("_ROOT_", ex.toString());
        } catch (ExecutionException | InterruptedException ex) {
            throw new RuntimeException("Can't process triggers page", ex);
        }
    }

    private void processPost() throws IOException, ExecutionException, InterruptedException {
        String debug = params.get("debug");
        // Boolean.parseBoolean yields true only for "true" ignoring case, so any other value turns
        // debug off.
        if (debug != null) {
            TriggerProcessor.setDebugOn(Boolean.parseBoolean(debug));
        } else {
            String code = params.get("code");
            String workspace = params.get("workspace");
            // Both are written before init, so code that fails to initialize is still kept. The
            // first element of the result is the success flag, and the second is the message shown
            // in either case.
            TriggersUtils.saveWorkspace(workspace);
            TriggersUtils.saveCode(code);
            Couple<Boolean, String> result = TriggerProcessor.init(code);
            if (result.getFirst()) {
                resultMessage = result.getSecond();
            } else {
                addError("_ROOT_", result.getSecond());
            }
        }
    }

    /**
     * @see AbstractTemplatePage#getTemplateName()
     */
    @Override
    protected String getTemplateName() {
        return "pages/triggers";
    }
}
