/*
 * Streams DMX channel values over UDP to one ArtNet target. start() binds a socket on the ArtNet
 * port and launches a thread that about every 50 ms recomputes the channel array and sends it as
 * one ArtDmx packet, while writeMessage only records the desired state. A one-byte message sets or
 * clears blackout, during which zeros are sent; a longer message holds channel/value pairs and
 * begins a linear fade from the present values over maxSteps frames. State shared by the writer
 * and the sending thread is guarded by one lock.
 */
package sk.dorvedor.slideshow.driver.artnet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.driver.HardwareService;
import sk.dorvedor.slideshow.utils.MapConstructor;

/**
 * Hardware driver which uses ArtNet protocol.
 */
public class ArtNetService implements HardwareService, Runnable {

    // <editor-fold defaultstate="collapsed" desc="Constants">
    /**
     * All protocol packets must be sent using this port.
     */
    private static final int ART_NET_PORT = 6454;

    /**
     * Maximum channel count.
     */
    private static final int MAX_CHANNEL = 32;

    private static final Logger LOG = LoggerFactory.getLogger(ArtNetService.class);

    /**
     * All zeros; sent in place of the channel values while blackout is on.
     */
    private static final byte[] EMPTY_DATA = new byte[MAX_CHANNEL];
    // </editor-fold>

    private final Object lock = new Object();

    private final String targetAddress;
    private final int targetPort;
    private final int universe;
    private final int subnet;
    /**
     * Number of steps of the gradual transition to the target data.
     */
    private final int maxSteps;

    private DatagramSocket socket;
    private int sequenceId;

    // <editor-fold defaultstate="collapsed" desc="Dynamic variables">
    private transient byte[] currentData = new byte[MAX_CHANNEL];

    /**
     * Blackout replaces only what is sent; fades keep advancing underneath, so clearing it shows
     * the current faded values.
     */
    private transient boolean blackout = false;
    /**
     * Data which will be gradually set with using the 'step'.
     */
    private transient byte[] targetData;
    /**
     * Data state at the time when targetData were set.
     */
    private transient byte[] originalData;
    /**
     * Current step.
     */
    private transient int step;
    // </editor-fold>

    private transient boolean shouldRun;
    private Thread thread;

    /**
     * @param maxSteps Number of steps of the gradual transition to the target data
     */
    public ArtNetService(final String targetAddress, final int targetPort, final int universe, final int subnet, final int maxSteps) {
        this.targetAddress = targetAddress;
        this.targetPort = targetPort;
        this.universe = universe;
        this.subnet = subnet;
        this.maxSteps = maxSteps;
    }

    @Override
    public void start() {
        try {
            // Created unbound so address reuse can be enabled before binding, where it takes
            // effect; the socket then binds the ArtNet port on all local interfaces.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(ART_NET_PORT));
            currentData = new byte[MAX_CHANNEL];
            shouldRun = true;
            thread = new Thread(this, "ArtNetThread");
            thread.start();
        } catch (IOException ex) {
            // The socket stays unbound and no thread is started, so isActive() reports false and
            // writeMessage returns false.
            LOG.error("Can't bind ArtNet port");
        }
    }

    @Override
    public void stop() {
        shouldRun = false;
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    @Override
    public boolean writeMessage(final byte[] data) {
        synchronized (lock) {
            // A zero byte turns blackout on and any other value turns it off; fade state is left
            // untouched.
            if (data.length == 1) {
                // blackout
                blackout = data[0] == 0;
            } else {
                // channel - brightness pair
                targetData = Arrays.copyOf(currentData, MAX_CHANNEL);
                originalData = Arrays.copyOf(currentData, MAX_CHANNEL);
                // Bytes come as channel index then value, e.g. {3, 0xFF} fades channel 3 to 255;
                // the fade starts from currentData, so a new message during a fade continues from
                // the partly faded values.
                for (int i = 0; i < data.length; i += 2) {
                    targetData[data[i]] = data[i + 1];
                }
                step = 0;
            }
        }
        // The new state is recorded even without a socket; returning false makes the driver raise
        // an error for the write.
        if (socket == null || !socket.isBound()) {
            LOG.warn("ArtNet socket is not active, can't send message");
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String getState() {
        return isActive() ? "Connected" : "Disconnected";
    }

    @Override
    public boolean isActive() {
        return socket != null && socket.isBound();
    }

    @Override
    public Map<String, String> getAdditionalStatus() {
        return MapConstructor.create("NOT_BLACKOUT", Boolean.toString(!blackout));
    }

    @Override
    public void run() {
        while (shouldRun) {
            synchronized (lock) {
                // Computed and sent under the lock so writeMessage cannot swap the targets halfway
                // through a frame.
                calculateCurrentData();
                try {
                    sendData(blackout ? EMPTY_DATA : currentData);
                } catch (IOException ex) {
                    LOG.warn("Can't sent ArtNet message: {}", ex.toString());
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException ex2) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                } catch (Exception ex) {
                    LOG.warn("Can't sent ArtNet message", ex);
                }
            }
            try {
                // ~20hz
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Recomputes intermediary data using the target data and current step.
     */
    private void calculateCurrentData() {
        if (targetData != null) {
            // Linear fade: from 0 toward 200 with maxSteps 4, frames give 0, 50, 100 and 150, then
            // the fifth frame copies the target exactly; at about 50 ms per frame, 20 steps take
            // about one second.
            if (step == maxSteps) {
                // The target array itself becomes the current data, and clearing targetData ends
                // the fade until the next write.
                currentData = targetData;
                targetData = null;
            } else {
                for (int i = 0; i < currentData.length; i++) {
                    int originalValue = originalData[i] & 255;
                    int targetValue = targetData[i] & 255;
                    currentData[i] = (byte) (originalValue + ((targetValue - originalValue) * (((double) step) / maxSteps)));
                }
                step++;
            }
        }
    }

    /**
     * Sends data to the ArtNet target
     */
    private void sendData(final byte[] dmxData) throws IOException {
        ArtDmxPacket artDmxPacket = new ArtDmxPacket();
        artDmxPacket.setUniverse(subnet, universe);
        artDmxPacket.setSequenceID(++sequenceId);
        artDmxPacket.setDMX(dmxData, dmxData.length);
        // The counter is incremented before each packet and reduced modulo 256 afterwards.
        sequenceId = sequenceId % 256;
        DatagramPacket packet = new DatagramPacket(artDmxPacket.getData(), artDmxPacket.getLength(), new InetSocketAddress(targetAddress, targetPort));
        socket.send(packet);
    }

}
