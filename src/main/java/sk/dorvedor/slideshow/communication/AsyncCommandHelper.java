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

    public static Payload awaitResponse(Long correlationId, int timeoutMillis) {
        // The request is sent before this call, so its response may already be here: then
        // publishResponse has left it in the map and there is nothing to wait for.
        AtomicReference<Payload> resultReference = responseWaitingMap.computeIfAbsent(correlationId,
                id -> new AtomicReference<>());

        // The waiter checks and calls wait while holding the lock. publishResponse locks the
        // same reference, so it cannot notify in the gap between the check and wait.
        synchronized (resultReference) {
            try {
                // A timeout of 0 waits until notified. A wakeup without a response leaves the
                // reference empty, and the caller gets null.
                if (resultReference.get() == null) {
                    resultReference.wait(timeoutMillis);
                }
            } catch (Exception ex) {
                LOG.error("Exception while waiting for response from MQTT", ex);
            } finally {
                return extractResponse(correlationId);
            }
        }
    }

    /**
     * @return true if a waiter was registered; a response without one is kept for an
     *         awaitResponse that comes after it
     */
    public static boolean publishResponse(Long correlationId, Payload data) {
        AtomicReference<Payload> early = new AtomicReference<>();
        AtomicReference<Payload> responseReference = responseWaitingMap.putIfAbsent(correlationId, early);
        boolean waiting = responseReference != null;
        if (!waiting) {
            responseReference = early;
        }
        synchronized (responseReference) {
            responseReference.set(data);
            responseReference.notifyAll();
        }
        return waiting;
    }

    private static Payload extractResponse(Long correlationId) {
        // Removing the entry makes a late publishResponse for this id return false (its response
        // then stays unclaimed in the map).
        AtomicReference<Payload> result = responseWaitingMap.remove(correlationId);
        if (result == null) {
            return null;
        } else {
            return result.get();
        }
    }
}
