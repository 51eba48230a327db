/*
 * Exercises TriggerProcessor end to end against a FakePlatform that records what trigger scripts
 * ask the platform to do. A script is installed with init, either from a string or from the file
 * TriggersUtils saves, and events are fed to evaluate with their parameters. Each test waits for
 * waitForFinish before comparing platform.calls. The platform is installed once for the class,
 * each test gets its own data folder and an empty call list, and processing is switched off after
 * the last test.
 */
package sk.dorvedor.slideshow.triggers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.FakePlatform;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.triggers.TriggerProcessor.EventCode;
import sk.dorvedor.slideshow.utils.Couple;

class TriggerProcessorTest {

    /** A key press beeps through the API; a TIMER_SEC tick reports itself. */
    private static final String SCRIPT = """
            triggers['KEY_PRESS'].push(function() {
              if (key == 'F5') { apiService.process('beep', {v: 'key ' + key}, false); return 1; }
              return 0;
            });
            triggers['TIMER_SEC'].push(function() { apiService.process('beep', {v: 'tick'}, false); return 1; });
            """;

    private static FakePlatform platform;

    @TempDir
    Path dataFolder;

    @BeforeAll
    static void installPlatform() {
        platform = FakePlatform.install();
    }

    @AfterAll
    static void triggersOff() throws Exception {
        // An empty script counts as no script, so this turns processing off and stops a TIMER_SEC
        // handler left installed by a test from ticking after the class ends.
        TriggerProcessor.init("");
        platform.uninstall();
    }

    @BeforeEach
    void useFreshDataFolder() {
        // Each test gets a fresh temporary data folder; setFileConstants is called only after both
        // paths are set, so whatever it builds from them points into this folder.
        FileConstants.MAIN_PATH = dataFolder + "/";
        FileConstants.INTERNAL_PATH = dataFolder.resolve("internal") + "/";
        FileConstants.setFileConstants();
        // Cleared so the assertions see only calls made during this test.
        platform.calls.clear();
    }

    @Test
    void savedTriggerLoadedAtStartBeepsOnItsKeyAndTicksEverySecond() throws Exception {
        TriggersUtils.saveCode(SCRIPT); // as the triggers page saves it
        TriggerProcessor.init();

        // F1 reaches the KEY_PRESS handler, which returns 0 without calling the API, and
        // PANEL_CLICK has no handler, so only the F5 press adds to the expected calls.
        TriggerProcessor.evaluate(EventCode.KEY_PRESS, Map.of("key", "F1"));
        TriggerProcessor.evaluate(EventCode.PANEL_CLICK, Map.of("key", "F5")); // other event, no handler
        TriggerProcessor.evaluate(EventCode.KEY_PRESS, Map.of("key", "F5"));
        // The calls are checked only after waitForFinish, so every evaluation made above has run.
        TriggerProcessor.waitForFinish();
        assertEquals(List.of("beep key F5", "beep"), platform.calls);

        // 2 s plus a 600 ms margin; contains is used because more than one tick may have come by
        // then.
        Thread.sleep(2600); // the first TIMER_SEC tick comes 2 s after init
        TriggerProcessor.waitForFinish();
        assertTrue(platform.calls.contains("beep tick"), platform.calls.toString());
    }

    @Test
    void eventParametersBecomeScriptVariables() throws Exception {
        assertEquals(new Couple<>(true, "Triggers processing is on"), TriggerProcessor.init("""
                triggers['OSC_DATA'].push(function() {
                  apiService.process('beep', {v: typeof n + '|' + n + '|' + list.length + '|' + list[1] + '|' + list[2] + '|' + text}, false);
                  return 1;
                });"""));

        // n is an Integer, list holds a null and an apostrophe, and text holds an apostrophe, a
        // backslash and a newline. The expected string shows n arriving as a script number and the
        // null item adding nothing to the concatenation. The apostrophe and backslash are kept and
        // the newline is dropped.
        TriggerProcessor.evaluate(EventCode.OSC_DATA, Map.of("n", 17, "list", Arrays.asList("a", null, "c'd"),
                "text", "it's a\\b\nc"));
        TriggerProcessor.waitForFinish();

        assertEquals(List.of("beep number|17|3||c'd|it's a\\bc", "beep"), platform.calls);
    }

    @Test
    void shortOrMissingScriptTurnsProcessingOffAndABrokenOneIsReported() throws Exception {
        TriggerProcessor.init(SCRIPT);
        // '// 10 char' is exactly 10 characters, short enough to count as no script: init still
        // reports success, with processing off, and the following F5 press must not beep.
        assertEquals(new Couple<>(true, "Triggers processing is off"), TriggerProcessor.init("// 10 char"));
        TriggerProcessor.evaluate(EventCode.KEY_PRESS, Map.of("key", "F5"));

        TriggerProcessor.init(SCRIPT);
        TriggersUtils.saveCode("// none");
        TriggerProcessor.init(); // a file of 10 bytes or fewer counts as no script
        // '// none' is 7 bytes, so this press must add nothing either.
        TriggerProcessor.evaluate(EventCode.KEY_PRESS, Map.of("key", "F5"));

        // An unbalanced parenthesis fails compilation: the result is false, with a message
        // starting 'Can't compile triggers'.
        Couple<Boolean, String> broken = TriggerProcessor.init("triggers['KEY_PRESS'].push(function( {");
        assertFalse(broken.getFirst());
        assertTrue(broken.getSecond().startsWith("Can't compile triggers"), broken.getSecond());
        TriggerProcessor.waitForFinish();
        // No call at all: neither press made while processing was off beeped.
        assertEquals(List.of(), platform.calls);
    }
}
