/*
 * Carries an API call, made of an operation name, string parameters and a correlation id, sealed
 * to the recipient's public key. serialize writes an 8-byte System.nanoTime stamp, the 8-byte
 * correlation id, the operation string and the parameter map, then encrypts the whole buffer at
 * once. deserialize decrypts with the matching private key and reads the fields back in the same
 * order. The stamp is not read back.
 */
package sk.dorvedor.slideshow.communication.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import sk.dorvedor.slideshow.communication.PacketDecodingException;
import sk.dorvedor.slideshow.communication.key.PrivateKey;
import sk.dorvedor.slideshow.communication.key.PublicKey;
import sk.dorvedor.slideshow.communication.payload.Payload;
import sk.dorvedor.slideshow.communication.utils.DeserializeData;
import sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils;

public class ApiRequestMessage implements Payload {

    private final long correlationId;
    private final String operation;
    private final Map<String, String> params;

    public ApiRequestMessage(long correlationId, String operation, Map<String, String> params) {
        this.correlationId = correlationId;
        this.operation = operation;
        this.params = params;
    }

    public ApiRequestMessage(String operation, Map<String, String> params) {
        // Requests built without an id carry correlation id 0.
        this(0, operation, params);
    }

    public long getCorrelationId() {
        return correlationId;
    }

    public String getOperation() {
        return operation;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public byte[] serialize(PublicKey publicKey) throws PacketDecodingException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(PayloadSerializationUtils.serializeLong(System.nanoTime()));
            outputStream.write(PayloadSerializationUtils.serializeLong(correlationId));
            PayloadSerializationUtils.serializeString(operation, outputStream);
            PayloadSerializationUtils.serializeMap(params, outputStream);
        } catch (IOException ex) {
            throw new PacketDecodingException("Error while writing to byte array", ex);
        }
        // The fields are encrypted only after every one of them has been written, so the result is
        // a single ciphertext covering the whole layout.
        return publicKey.encrypt(outputStream.toByteArray());
    }

    public static ApiRequestMessage deserialize(byte[] data, int offset, PrivateKey privateKey) {
        // Everything from offset to the end of data is treated as one encrypted block. The
        // plaintext replaces data, so later offsets count from the start of the decrypted bytes.
        data = privateKey.decrypt(Arrays.copyOfRange(data, offset, data.length));
        // Starting at 8 skips the nanoTime stamp that serialize writes first. The correlation id
        // therefore occupies plaintext bytes 8 to 15.
        offset = 8;
        long correlationId = PayloadSerializationUtils.deserializeLong(data, offset);
        offset += 8;
        DeserializeData<String> operation = PayloadSerializationUtils.deserializeString(data, offset);
        // The operation string has a variable length, so reading continues at the offset the
        // string reader returns. The map is then read from that point.
        offset = operation.getOffset();
        DeserializeData<Map<String, String>> params = PayloadSerializationUtils.deserializeMap(data, offset);

        return new ApiRequestMessage(correlationId, operation.getValue(), params.getValue());
    }

    @Override
    public String toString() {
        // Only the operation is printed. The parameters and the correlation id are left out.
        return "ApiRequestMessage{"
                + "operation='" + operation + '\''
                + '}';
    }
}
