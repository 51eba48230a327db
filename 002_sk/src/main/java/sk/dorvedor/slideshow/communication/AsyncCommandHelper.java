package sk.dorvedor.slideshow.communication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.payload.Payload;

/**
 * Hands a response from the thread that receives it to a thread blocked waiting for it, matched by
 * correlation id. Ids must be unique among pending waits, because a second waiter under the same
 * id replaces the first in the map.
 */
public class AsyncCommandHelper {

    private static final Logger LOG = LoggerFactory.getLogger(AsyncCommandHelper.class);

    private static final Map<Long, AtomicReference<Payload>> responseWaitingMap = new ConcurrentHashMap<>();

    public static Payload awaitResponse(Long correlationId, int timeoutSeconds) {
        AtomicReference<Payload> resultReference = new AtomicReference<>();

        // The waiter registers and calls wait while holding the lock. publishResponse locks the
        // same reference, so it cannot notify in the gap between put and wait.
        synchronized (resultReference) {
            try {
                responseWaitingMap.put(correlationId, resultReference);
                // A timeout of 0 waits until notified. A wakeup without a response leaves the
                // reference empty, and the caller gets null.
                resultReference.wait(timeoutSeconds);
            } catch (Exception ex) {
                LOG.error("Exception while waiting for response from MQTT", ex);
            } finally {
                return extractResponse(correlationId);
            }
        }
    }

    public static boolean publishResponse(Long correlationId, Payload data) {
        AtomicReference<Payload> responseReference = responseWaitingMap.get(correlationId);
        if (responseReference != null) {
            synchronized (responseReference) {
                responseReference.set(data);
                responseReference.notifyAll();
            }
            return true;
        } else {
            return false;
        }
    }

    private static Payload extractResponse(Long correlationId) {
        // Removing the entry makes a late publishResponse for this id return false.
        AtomicReference<Payload> result = responseWaitingMap.remove(correlationId);
        if (result == null) {
            return null;
        } else {
            return result.get();
        }
    }
}
