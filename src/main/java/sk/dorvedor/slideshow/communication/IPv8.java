/*
 * Wires a Community to a UdpEndpoint and drives it from a single daemon scheduler thread. Packet
 * handlers that Community dispatches, the periodic strategy steps and LAN address estimation all
 * run one at a time on that thread. The constructor hands the executor and the peer's own identity
 * to the community. For discovery communities it also appends the ping and introduction strategies
 * after any extra strategies given. start() opens the socket and schedules the recurring work.
 */
package sk.dorvedor.slideshow.communication;

import com.goterl.lazysodium.LazySodium;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.strategy.IntroductionStrategy;
import sk.dorvedor.slideshow.communication.strategy.PingStrategy;
import sk.dorvedor.slideshow.communication.strategy.Strategy;

/**
 * IPv8 core. Handles the packets of the UDP socket and runs the strategies in a single thread.
 *
 */
public class IPv8 implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(IPv8.class);
    /**
     * Static and set from outside. Discovery handlers read it to decode public keys, so it must be
     * assigned before introduction packets arrive.
     */
    public static LazySodium LAZY_SODIUM_INSTANCE;
    /**
     * Single thread executor.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "IPv8ExecutorThread");
        // As a daemon thread, the executor does not keep the JVM alive.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Wrapper for the UDP socket.
     */
    private final UdpEndpoint udpEndpoint;
    private final Community community;
    private final List<Strategy<?>> strategies = new ArrayList<>();

    public IPv8(Peer myPeer, UdpEndpoint udpEndpoint, Community community, Strategy<?>... additionalStrategies) {
        this.udpEndpoint = udpEndpoint;
        this.community = community;
        this.community.setExecutor(executor);
        this.community.getNetwork().setMyPeer(myPeer);
        udpEndpoint.getUdtEndpoint().setNetwork(community.getNetwork());
        strategies.addAll(Arrays.asList(additionalStrategies));

        // Extra strategies run first, followed by ping and then introduction, on each round.
        if (community instanceof DiscoveryCommunity) {
            strategies.add(new PingStrategy((DiscoveryCommunity) community));
            strategies.add(new IntroductionStrategy((DiscoveryCommunity) community));
        }
    }

    /**
     * Starts the UDP socket and schedules the strategies and local network address estimations.
     */
    public void start() {
        // The endpoint is given to the community before the packet listener is set, so handlers
        // that reply already have a socket to send on.
        community.setEndpoint(udpEndpoint);
        udpEndpoint.setPacketListener(community::onPacket);
        udpEndpoint.setExecutor(executor);
        udpEndpoint.start();

        executor.execute(community::estimateLan);

        // Strategies run 2 s after start, then 11 s after each round ends. LAN estimation repeats
        // 25 s after start and then every 61 s after the previous run ends.
        executor.scheduleWithFixedDelay(this, 2L, 11L, TimeUnit.SECONDS);
        executor.scheduleWithFixedDelay(community::estimateLan, 25L, 61L, TimeUnit.SECONDS);
    }

    @Override
    public void run() {
        for (Strategy<?> strategy : strategies) {
            try {
                // Each strategy has its own try block, because an exception escaping run() would
                // cancel all later rounds of this periodic task and would also skip the strategies
                // after it.
                strategy.takeStep();
            } catch (Exception ex) {
                LOG.warn("Error while running strategy {}", strategy.getClass().getSimpleName(), ex);
            }
        }
    }

    public void stop() {
        // shutdownNow interrupts the running task and drops queued handlers and scheduled rounds.
        executor.shutdownNow();
        // start() opened the UDP socket, so stop() gives it back
        udpEndpoint.stop();
    }
}
