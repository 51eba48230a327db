/*
 * Checks the byte layout of the IPv8 payloads by writing each one and reading it back, either at
 * offset 0 or behind a 21-byte header made by frame(). Signed introductions are checked for what
 * one group member writes another reads. Changed, cut or unknown-type data and signatures of
 * another group are refused with PacketDecodingException. Encrypted messages are written for one
 * device's public key and read with that device's keys. Tracker and puncture payloads carry
 * addresses and mids.
 */
package sk.dorvedor.slideshow.communication.payload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.goterl.lazysodium.LazySodiumJava;
import com.goterl.lazysodium.SodiumJava;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.communication.IPv8;
import sk.dorvedor.slideshow.communication.PacketDecodingException;
import sk.dorvedor.slideshow.communication.address.IPv4Address;
import sk.dorvedor.slideshow.communication.key.LibNaClSK;
import sk.dorvedor.slideshow.communication.message.ApiRequestMessage;
import sk.dorvedor.slideshow.communication.message.ApiResponseMessage;

/**
 * Wire format of the IPv8 payloads: what one device writes another reads back, and broken or
 * foreign data is refused.
 */
class PayloadCodecTest {

    /**
     * deviceA and deviceB come from the same seed, otherGroup from a different one.
     */
    private static LibNaClSK deviceA;
    private static LibNaClSK deviceB;
    private static LibNaClSK otherGroup;
    /**
     * The hash of A's verify key; tracker requests accept only this kind of service id.
     */
    private static byte[] serviceId;

    @BeforeAll
    static void keys() {
        IPv8.LAZY_SODIUM_INSTANCE = new LazySodiumJava(new SodiumJava());
        // devices of one group share the signing seed derived from the group code
        byte[] seed = DigestUtils.sha256("group-code-1234".getBytes(StandardCharsets.UTF_8));
        // A and B share the signing key from the seed, yet A can't read what is encrypted for B,
        // so their encryption keys are not set by the seed alone.
        deviceA = LibNaClSK.generate(IPv8.LAZY_SODIUM_INSTANCE, seed);
        deviceB = LibNaClSK.generate(IPv8.LAZY_SODIUM_INSTANCE, seed);
        otherGroup = LibNaClSK.generate(IPv8.LAZY_SODIUM_INSTANCE,
                DigestUtils.sha256("other-group-5678".getBytes(StandardCharsets.UTF_8)));
        serviceId = DigestUtils.sha256(deviceA.verifyKeyToBin());
    }

    @Test
    void signedIntroductionIsReadByGroupMemberAndBrokenOrForeignOnesAreRefused() throws Exception {
        // The name has non-ASCII letters and one value is empty, so both must survive the round
        // trip.
        Map<String, String> info = Map.of("nm", "Lobby šk", "id", "dev-1", "ur", "");
        byte[] publicKey = deviceA.getPublicKey().keyToBin();
        // Only the LAN address is set; the WAN address is null and must come back as null.
        byte[] data = new IntroductionRequestPayload(serviceId, new IPv4Address("192.168.1.5", 6000), null, info,
                publicKey).serialize(deviceA);

        // B reads what A signed, since both verify with the signing key taken from the shared
        // seed.
        IntroductionRequestPayload read = IntroductionRequestPayload.deserialize(data, 0, deviceB);
        assertArrayEquals(serviceId, read.getServiceId());
        assertEquals(new IPv4Address("192.168.1.5", 6000), read.getLanAddress());
        assertNull(read.getWanAddress());
        assertEquals(info, read.getAdditionalInfo());
        assertArrayEquals(publicKey, read.getPublicKey());

        // the response has the same layout behind the packet header
        byte[] framed = frame(new IntroductionResponsePayload(serviceId, null, new IPv4Address("203.0.113.7", 7000),
                info, publicKey).serialize(deviceA));
        assertEquals(new IPv4Address("203.0.113.7", 7000),
                IntroductionResponsePayload.deserialize(framed, 21, deviceB).getWanAddress());

        byte[] changed = data.clone();
        // Flipping one bit of the signed data must make the signature check fail.
        changed[40] ^= 1;
        assertThrows(PacketDecodingException.class, () -> IntroductionRequestPayload.deserialize(changed, 0, deviceB));
        byte[] truncated = Arrays.copyOf(data, data.length - 10);
        assertThrows(PacketDecodingException.class, () -> IntroductionRequestPayload.deserialize(truncated, 0, deviceB));
        byte[] unknownAddressType = data.clone();
        // Byte 32 is the one after the 32-byte service id, where the LAN address begins; writing 6
        // there gives an address type the reader refuses.
        unknownAddressType[32] = 6;
        assertThrows(PacketDecodingException.class,
                () -> IntroductionRequestPayload.deserialize(unknownAddressType, 0, deviceB));
        // a device of another group code signs with another key
        assertThrows(PacketDecodingException.class, () -> IntroductionRequestPayload.deserialize(data, 0, otherGroup));
    }

    @Test
    void encryptedMessagesAreReadOnlyByTheirAddressee() throws Exception {
        // Encrypted for B's public key, so only B can read it.
        byte[] framed = frame(new ApiRequestMessage(42L, "showFile", Map.of("zoneName", "main", "file", "a b.jpg"))
                .serialize(deviceB.getPublicKey()));
        ApiRequestMessage request = ApiRequestMessage.deserialize(framed, 21, deviceB);
        assertEquals(42L, request.getCorrelationId());
        assertEquals("showFile", request.getOperation());
        assertEquals(Map.of("zoneName", "main", "file", "a b.jpg"), request.getParams());
        // A request made without a correlation id and with empty parameters still round trips,
        // with an empty parameter map.
        assertTrue(ApiRequestMessage.deserialize(new ApiRequestMessage("pause", Map.of())
                .serialize(deviceB.getPublicKey()), 0, deviceB).getParams().isEmpty());
        // A has a different encryption key, and the failure is an IllegalArgumentException, not a
        // PacketDecodingException.
        assertThrows(IllegalArgumentException.class, () -> ApiRequestMessage.deserialize(framed, 21, deviceA));

        ApiResponseMessage ok = ApiResponseMessage.deserialize(
                new ApiResponseMessage(7L, true, "{\"a\":1}").serialize(deviceA.getPublicKey()), 0, deviceA);
        assertEquals(7L, ok.getCorrelationId());
        assertTrue(ok.isSuccess());
        assertEquals("{\"a\":1}", ok.getResponse());
        ApiResponseMessage failed = ApiResponseMessage.deserialize(
                new ApiResponseMessage(8L, false, null).serialize(deviceA.getPublicKey()), 0, deviceA);
        assertFalse(failed.isSuccess());
        // A null response is read back as the empty string.
        assertEquals("", failed.getResponse());

        // The identifier round trips whether it is positive or negative.
        assertEquals(123456, PingPayload.deserialize(frame(new PingPayload(123456).serialize(deviceB.getPublicKey())),
                21, deviceB).getIdentifier());
        assertEquals(-5, PongPayload.deserialize(new PongPayload(-5).serialize(deviceA.getPublicKey()), 0, deviceA)
                .getIdentifier());
    }

    @Test
    void trackerAndPunctureMessages() throws Exception {
        IPv4Address lan = new IPv4Address("10.0.0.2", 6001);
        IPv4Address wan = new IPv4Address("198.51.100.9", 40000);
        // Tracker payloads are read with no key, only the offset.
        TrackerRequestPayload request = TrackerRequestPayload.deserialize(
                frame(new TrackerRequestPayload(serviceId, lan, wan).serialize(deviceA)), 21);
        assertEquals(lan, request.getSourceLanAddress());
        assertEquals(wan, request.getSourceWanAddress());
        // a tracker accepts a service id only as the hash of the sender's verify key
        byte[] otherServiceId = DigestUtils.sha256("x");
        // A service id that isn't the hash of the sender's verify key is refused.
        assertThrows(PacketDecodingException.class, () -> TrackerRequestPayload.deserialize(
                new TrackerRequestPayload(otherServiceId, lan, wan).serialize(deviceA), 0));

        byte[] mid1 = new byte[20];
        byte[] mid2 = new byte[20];
        // mid1 is all zeros and mid2 all 0xEE, so the two entries can be told apart when read
        // back.
        Arrays.fill(mid2, (byte) 0xEE);
        TrackerResponsePayload response = TrackerResponsePayload.deserialize(frame(new TrackerResponsePayload(wan,
                List.of(mid1, mid2), List.of(lan, lan), Arrays.asList(wan, null)).serialize()), 21);
        assertEquals(wan, response.getWanAddress());
        assertArrayEquals(mid2, response.getIntroductionMids().get(1));
        assertEquals(lan, response.getLanIntroductionAddresses().get(1));
        assertEquals(Arrays.asList(wan, null), response.getWanIntroductionAddresses());

        PunctureRequestPayload puncture = PunctureRequestPayload.deserialize(
                new PunctureRequestPayload(lan, wan).serialize(), 0);
        assertEquals(lan, puncture.getLanAddress());
        assertEquals(wan, puncture.getWanAddress());
    }

    /** Puts the payload behind a 21-byte packet header (type and sender mid). */
    private static byte[] frame(byte[] payload) {
        byte[] result = new byte[21 + payload.length];
        // Only the first byte is set; the 20 mid bytes stay zero because the readers here only
        // start at offset 21.
        result[0] = (byte) 0xA0;
        System.arraycopy(payload, 0, result, 21, payload.length);
        return result;
    }
}
