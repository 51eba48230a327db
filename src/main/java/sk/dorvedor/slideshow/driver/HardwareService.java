package sk.dorvedor.slideshow.driver;

import java.util.Collections;
import java.util.Map;

/**
 * General interface for Hardware services.
 */
public interface HardwareService {
    /**
     * Start the service.
     */
    void start();

    /**
     * Stop the service.
     */
    void stop();

    /**
     * Send message to the hardware.
     * @param data data to send
     * @return true if the data were sent
     */
    boolean writeMessage(byte[] data);

    /**
     * Get state of this service.
     * @return Current state of the service.
     */
    String getState();

    /**
     * @return true if connected; false if not connected
     */
    boolean isActive();

    /**
     * Gets additional status data which will be displayed by the driver service.
     * @return data key-values
     */
    default Map<String, String> getAdditionalStatus() {
        return Collections.emptyMap();
    }

    /**
     * The transport calls this with each block of received bytes.
     */
    interface ReadListener {

        void onNewData(byte[] data);

    }
}
