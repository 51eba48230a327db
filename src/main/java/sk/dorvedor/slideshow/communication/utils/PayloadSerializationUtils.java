/*
 * Big-endian encoders and decoders for payload fields: fixed-width integers, a 7-byte IPv4 address
 * with port, length-prefixed UTF-8 strings, byte-count-prefixed string maps, and
 * message-plus-signature packing. Deserializers take an array and an offset and never check
 * bounds, so a short array raises ArrayIndexOutOfBoundsException. The variable-length ones return
 * a DeserializeData holding the value and the offset just past it, so calls can be chained.
 */
package sk.dorvedor.slideshow.communication.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import sk.dorvedor.slideshow.communication.PacketDecodingException;
import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.address.IPv4Address;
import sk.dorvedor.slideshow.communication.key.PrivateKey;

/**
 * Utilities methods for serialization/deserialization of Payloads classes.
 */
public class PayloadSerializationUtils {

  public static final int SHORT_LENGTH = Short.BYTES;
  public static final int INT_LENGTH = Integer.BYTES;
  public static final int LONG_LENGTH = Long.BYTES;

  /**
   * 1 byte for address type, 4 bytes from IPv4 address, 2 bytes from port.
   */
  public static final int IPADDRESS_LENGTH = 1 + 6;

  /**
   * @param data
   *          binary data
   * @param offset
   *          offset to read short from
   * @return short parsed from the array and offset
   */
  public static int deserializeShort(final byte[] data, final int offset) {
    // Each byte is masked with 0xFF to undo sign extension, so the result is unsigned 0..65535;
    // e.g. bytes 0x1F, 0x90 give 0x1F90 = 8080.
    return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
  }

  /**
   * @param value
   *          int value
   * @return 2 bytes representing given int
   */
  public static byte[] serializeShort(final int value) {
    // Only the low 16 bits are kept, high byte first; 8080 gives 0x1F, 0x90, and 70000 keeps only
    // 70000 - 65536 = 4464.
    return new byte[] {
        (byte) ((value >> 8) & 0xFF),
        (byte) (value & 0xFF)
    };
  }

  /**
   * @param value
   *          int value
   * @return 4 bytes representing given int
   */
  public static byte[] serializeInt(final int value) {
    // Four bytes, most significant first; round-trips with deserializeInt for every int, including
    // negatives.
    return new byte[] {
        (byte) ((value >> 24) & 0xFF), (byte) ((value >> 16) & 0xFF), (byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF)
    };
  }

  /**
   * @param value
   *          long value
   * @return 8 bytes representing given long
   */
  public static byte[] serializeLong(final long value) {
    return new byte[] {
        (byte) ((value >> 56) & 0xFF),
        (byte) ((value >> 48) & 0xFF),
        (byte) ((value >> 40) & 0xFF),
        (byte) ((value >> 32) & 0xFF),
        (byte) ((value >> 24) & 0xFF),
        (byte) ((value >> 16) & 0xFF),
        (byte) ((value >> 8) & 0xFF),
        (byte) (value & 0xFF)
    };
  }

  /**
   * @param data
   *          binary data
   * @param offset
   *          offset to read int from
   * @return int parsed from the array and offset
   */
  public static int deserializeInt(final byte[] data, final int offset) {
    // The top byte shifted by 24 lands in the sign bit, so 0xFF, 0xFF, 0xFF, 0xFF reads back as
    // -1.
    return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset
        + 3] & 0xFF);
  }

  /**
   * @param data
   *          binary data
   * @param offset
   *          offset to read long from
   * @return long parsed from the array and offset
   */
  public static long deserializeLong(final byte[] data, final int offset) {
    // Each byte is widened to long before shifting, because an int shift uses only the low five
    // bits of the distance, so 56 would act as 24 and put the byte in the wrong place.
    return (long) (data[offset] & 0xFF) << 56 | (long) (data[offset + 1] & 0xFF) << 48
        | (long) (data[offset + 2] & 0xFF) << 40 | (long) (data[offset + 3] & 0xFF) << 32
        | (long) (data[offset + 4] & 0xFF) << 24 | (long) (data[offset + 5] & 0xFF) << 16
        | (long) (data[offset + 6] & 0xFF) << 8 | (long) (data[offset + 7] & 0xFF);
  }

  /**
   * @param value
   *          IP address
   * @return bytes representing IP address and port
   */
  public static byte[] serializeIpAddress(final IPAddress value) {
    final byte[] result = new byte[IPADDRESS_LENGTH];
    result[0] = 0x04; // IPv4 identifier

    if (value == null) {
      return result;
    }

    // IP address takes 4 bytes
    result[1] = value.getIp()[0];
    result[2] = value.getIp()[1];
    result[3] = value.getIp()[2];
    result[4] = value.getIp()[3];

    // Port takes 2 bytes
    result[5] = (byte) ((value.getPort() >> 8) & 0xFF);
    result[6] = (byte) (value.getPort() & 0xFF);

    return result;
  }

  /**
   * @param data
   *          binary data
   * @param offset
   *          offset to read address from
   * @return IP address parsed from the array and offset
   */
  public static IPAddress deserializeIpAddress(final byte[] data, final int offset) throws PacketDecodingException {
    // Reads 7 bytes from offset: the type, four IP bytes, then the port via deserializeShort.
    if (data[offset] != 0x04) {
      throw new PacketDecodingException("Unknown IP address type: " + data[offset]);
    }

    // Check if the address is not null address
    if (data[offset + 1] == 0 && data[offset + 2] == 0 && data[offset + 3] == 0 && data[offset + 4] == 0) {
      return null;
    }

    final byte[] ip = new byte[] {
        data[offset + 1], data[offset + 2], data[offset + 3], data[offset + 4]
    };
    return new IPv4Address(ip, deserializeShort(data, offset + 5));
  }

  /**
   * Create byte array representing signed message.
   *
   * @param message
   *          message to sign
   * @param privateKey
   *          private key to sign
   * @return byte array with message and signature
   */
  public static byte[] packSignedMessage(final byte[] message, final PrivateKey privateKey) {
    // The signature is appended directly after the message with no length field, so the reader
    // must know the signature length from the key to split them.
    final byte[] sign = privateKey.sign(message);
    final byte[] result = new byte[message.length + sign.length];
    System.arraycopy(message, 0, result, 0, message.length);
    System.arraycopy(sign, 0, result, message.length, sign.length);
    return result;
  }

  /**
   * Verify signed message.
   *
   * @param message
   *          message to verify
   * @param signature
   *          signature to check
   * @param privateKey
   *          key to verify with
   * @throws PacketDecodingException
   *           if verify fails
   */
  public static void verifySignedMessage(final byte[] message, final byte[] signature, final PrivateKey privateKey)
      throws PacketDecodingException {
    // Returns normally on success; a false result becomes PacketDecodingException, so decoding
    // callers fail the same way as on malformed data.
    if (!privateKey.verify(signature, message)) {
      throw new PacketDecodingException("Invalid signature");
    }
  }

  /**
   * Write string to output stream.
   *
   * @param value
   *          string to write
   * @param outputStream
   *          stream to write into
   * @throws IOException
   *           if write fails
   */
  public static void serializeString(final String value, final OutputStream outputStream) throws IOException {
    // Null is written as length 0, the same as an empty string, so deserializeString returns ""
    // for both and null does not round-trip.
    if (value == null) {
      outputStream.write(PayloadSerializationUtils.serializeInt(0));
    } else {
      final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
      outputStream.write(PayloadSerializationUtils.serializeInt(bytes.length));
      outputStream.write(bytes);
    }
  }

  /**
   * Deserialize binary string.
   *
   * @param data
   *          binary data
   * @param offset
   *          offset of string in payload
   * @return string parsed from data and new offset
   */
  public static DeserializeData<String> deserializeString(final byte[] data, int offset) {
    // Example: a length prefix of 3 at offset 10 means UTF-8 bytes 14 to 16, and the returned
    // offset is 17.
    final int length = PayloadSerializationUtils.deserializeInt(data, offset);
    offset += PayloadSerializationUtils.INT_LENGTH;
    if (length == 0) {
      return new DeserializeData<>("", offset);
    } else {
      final String value = new String(data, offset, length, StandardCharsets.UTF_8);
      return new DeserializeData<>(value, offset + length);
    }
  }

  /**
   * Serialize {@link Map} into the {@link OutputStream}.
   *
   * @param value
   *          map to serialize
   * @param outputStream
   *          stream to write into
   * @throws IOException
   *           on error
   */
  public static void serializeMap(final Map<String, String> value, final OutputStream outputStream) throws IOException {
    // OutputStream.write(int) keeps only the low 8 bits, so the entry count is one byte and
    // deserializeMap reads back 0 to 255.
    outputStream.write(value.size());
    for (final Map.Entry<String, String> entry : value.entrySet()) {
      serializeString(entry.getKey(), outputStream);
      serializeString(entry.getValue(), outputStream);
    }
  }

  /**
   * Parses map from byte array.
   *
   * @param data
   *          data array
   * @param offset
   *          offset in array
   * @return {@link DeserializeData} with the map and current offset
   */
  public static DeserializeData<Map<String, String>> deserializeMap(final byte[] data, int offset) {
    final int size = data[offset] & 0xFF;
    offset += 1;
    if (size == 0) {
      // An empty map comes back as the immutable Collections.emptyMap, and a non-empty one as a
      // mutable HashMap.
      return new DeserializeData<>(Collections.emptyMap(), offset);
    } else {
      final Map<String, String> result = new HashMap<>();
      for (int i = 0; i < size; i++) {
        final DeserializeData<String> key = deserializeString(data, offset);
        offset = key.getOffset();
        final DeserializeData<String> value = deserializeString(data, offset);
        offset = value.getOffset();

        // A repeated key keeps the value read last.
        result.put(key.getValue(), value.getValue());
      }

      return new DeserializeData<>(result, offset);
    }
  }
}
