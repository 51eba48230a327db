/*
 * Carries the result of an API call: a correlation id, a success flag and response text, sealed to
 * a public key the same way as ApiRequestMessage. The plaintext layout is an 8-byte nanoTime
 * stamp, the 8-byte correlation id, one flag byte and the response string. deserialize decrypts
 * and reads the same fields in that order, skipping the stamp.
 */
package sk.dorvedor.slideshow.communication.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import sk.dorvedor.slideshow.communication.PacketDecodingException;
import sk.dorvedor.slideshow.communication.key.PrivateKey;
import sk.dorvedor.slideshow.communication.key.PublicKey;
import sk.dorvedor.slideshow.communication.payload.Payload;
import sk.dorvedor.slideshow.communication.utils.DeserializeData;
import sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils;

public class ApiResponseMessage implements Payload {

    private final long correlationId;
    private final boolean success;
    private final String response;

    public ApiResponseMessage(long correlationId, boolean success, String response) {
        this.correlationId = correlationId;
        this.success = success;
        this.response = response;
    }

    public long getCorrelationId() {
        return correlationId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResponse() {
        return response;
    }

    public byte[] serialize(PublicKey publicKey) throws PacketDecodingException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(PayloadSerializationUtils.serializeLong(System.nanoTime()));
            outputStream.write(PayloadSerializationUtils.serializeLong(correlationId));
            // The flag byte is 0 for success and 1 for failure. On reading, only 0 counts as
            // success, so any nonzero byte is treated as failure.
            outputStream.write(success ? 0 : 1);
            PayloadSerializationUtils.serializeString(response, outputStream);
        } catch (IOException ex) {
            throw new PacketDecodingException("Error while writing to byte array", ex);
        }
        // The whole plaintext buffer is encrypted in one call to the recipient's public key.
        return publicKey.encrypt(outputStream.toByteArray());
    }

    public static ApiResponseMessage deserialize(byte[] data, int offset, PrivateKey privateKey) {
        // Everything after offset is decrypted as one block, and offsets from here on index the
        // plaintext.
        data = privateKey.decrypt(Arrays.copyOfRange(data, offset, data.length));
        // In the plaintext, bytes 0 to 7 hold the unread stamp, bytes 8 to 15 the correlation id
        // and byte 16 the flag. The response string starts at byte 17.
        offset = 8;
        long correlationId = PayloadSerializationUtils.deserializeLong(data, offset);
        offset += 8;
        boolean success = data[offset] == 0;
        offset++;
        DeserializeData<String> response = PayloadSerializationUtils.deserializeString(data, offset);

        return new ApiResponseMessage(correlationId, success, response.getValue());
    }
}
