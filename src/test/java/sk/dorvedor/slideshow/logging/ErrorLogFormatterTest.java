package sk.dorvedor.slideshow.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class ErrorLogFormatterTest {

    @Test
    void eventIsOneJsonLineWithEveryKeyAndNullsKept() {
        String line = ErrorLogFormatter.toJson("id-1", 1700000000123L, "ERROR", "sk.test.Logger", "main",
                "Can't \"save\"\nfile", "java.io.IOException: x\n\tat A.b(A.java:1)", "f00d", null, 3, true);

        assertFalse(line.contains("\n"));
        JsonObject json = JsonParser.parseString(line).getAsJsonObject();
        assertEquals(11, json.size());
        assertEquals("id-1", json.get("id").getAsString());
        assertEquals(1700000000123L, json.get("timestamp").getAsLong());
        assertEquals("Can't \"save\"\nfile", json.get("message").getAsString());
        assertEquals("java.io.IOException: x\n\tat A.b(A.java:1)", json.get("exception").getAsString());
        assertTrue(json.get("version").isJsonNull());
        assertEquals(3, json.get("suppressed").getAsInt());
        assertTrue(json.get("summary").getAsBoolean());

        JsonObject noException = JsonParser.parseString(ErrorLogFormatter.toJson("id-2", 0, "ERROR", "l", "t", "m",
                null, "f", "4.11", 0, false)).getAsJsonObject();
        assertTrue(noException.get("exception").isJsonNull());
        assertEquals(11, noException.size());
    }

    @Test
    void hashIsLowerCaseSha1OfUtf8() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", ErrorLogFormatter.sha1Hex("abc"));
        assertEquals("eb92f957368dba5f78913cd50f3feb54c73e5e64", ErrorLogFormatter.sha1Hex("Chyba č"));
    }
}
