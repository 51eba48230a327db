/*
 * Checks ArtNetService's output by receiving its UDP packets on a loopback socket. A channel write
 * must fade that channel up in steps while the other channels stay at zero, and a blackout must
 * then send all zeros. receiveDmx validates each packet's ArtDmx header and returns the DMX bytes
 * that follow it.
 */
package sk.dorvedor.slideshow.driver.artnet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * ArtNetService only sends: its ArtDmx packets are received on a loopback UDP socket and decoded.
 */
class ArtNetServiceTest {

    @Test
    void channelFadesToItsTargetInArtDmxPacketsAndBlackoutSendsZeros() throws Exception {
        // Port 0 picks a free port, and the socket is bound to loopback only.
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // A 2 s timeout makes receive() throw instead of hanging if the service stops sending.
            receiver.setSoTimeout(2000);
            ArtNetService service = new ArtNetService("127.0.0.1", receiver.getLocalPort(), 2, 1, 2);
            service.start();
            try {
                assertTrue(service.isActive());
                // The two bytes are a channel index and its level, so here channel 3 is set to
                // 200.
                assertTrue(service.writeMessage(new byte[] {3, (byte) 200}));

                // Two fade steps: channel 3 goes 0 -> 100 -> 200, the other channels stay at 0
                List<Integer> levels = new ArrayList<>();
                byte[] dmx;
                do {
                    dmx = receiveDmx(receiver);
                    // Only changes of level are recorded, since packets repeat the same frame. The
                    // loop stops at 200 or after 5 distinct levels.
                    if (levels.isEmpty() || levels.get(levels.size() - 1) != (dmx[3] & 0xFF)) {
                        levels.add(dmx[3] & 0xFF);
                    }
                } while ((dmx[3] & 0xFF) != 200 && levels.size() < 5);
                // Earlier entries may be a 0 from packets sent before the write, so only the last
                // two levels are compared.
                assertEquals(List.of(100, 200), levels.subList(levels.size() - 2, levels.size()));
                // Zeroing channel 3 lets the whole 32-byte frame be compared with zeros.
                dmx[3] = 0;
                assertArrayEquals(new byte[32], dmx);

                assertTrue(service.writeMessage(new byte[] {0}));
                assertEquals("false", service.getAdditionalStatus().get("NOT_BLACKOUT"));
                // Packets sent before the blackout may still be queued
                int packets = 1;
                // Up to four earlier packets may still carry a nonzero level before the blackout
                // frame arrives.
                while (receiveDmx(receiver)[3] != 0) {
                    assertTrue(packets++ < 5, "blackout sends zeros");
                }
            } finally {
                service.stop();
            }
        }
    }

    /**
     * Checks the ArtDmx header and returns the DMX data.
     */
    private static byte[] receiveDmx(DatagramSocket receiver) throws Exception {
        // 600 bytes exceeds the 18-byte header plus the maximum of 512 DMX channels.
        DatagramPacket packet = new DatagramPacket(new byte[600], 600);
        receiver.receive(packet);
        byte[] p = Arrays.copyOf(packet.getData(), packet.getLength());
        assertEquals("Art-Net\0", new String(p, 0, 8, StandardCharsets.US_ASCII));
        assertEquals(0x5000, (p[8] & 0xFF) | (p[9] & 0xFF) << 8); // OpDmx, little endian
        assertEquals(14, p[11]); // protocol version
        // The high nibble is the sub-net and the low nibble the universe: 1 and 2 give 0x12.
        assertEquals(0x12, p[14]); // sub-net 1, universe 2
        // The data length is big-endian, unlike the opcode, and must equal the bytes after the
        // 18-byte header.
        int length = (p[16] & 0xFF) << 8 | (p[17] & 0xFF);
        assertEquals(p.length - 18, length);
        return Arrays.copyOfRange(p, 18, p.length);
    }
}
