package sk.dorvedor.slideshow.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws QR codes (ZXing).
 */
public class QrCodeUtils {

    private static final Logger LOG = LoggerFactory.getLogger(QrCodeUtils.class);

    private static final String DATA_URI_PREFIX = "data:image/png;base64,";

    /**
     * Draws the text as a black on white QR code.
     *
     * @param text text to encode, usually a URL
     * @param size width and height of the picture in pixels
     * @return the PNG picture as a data URI ("data:image/png;base64,..."), usable as an img src, or
     * null if the code can't be drawn
     */
    public static String getQrCode(String text, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                    Map.of(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name(), EncodeHintType.MARGIN, 1));
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ImageIO.write(image, "png", output);
            return DATA_URI_PREFIX + Base64.getEncoder().encodeToString(output.toByteArray());
        } catch (WriterException | IOException | IllegalArgumentException ex) {
            // Empty text or a size too small for the content end here.
            LOG.warn("Can't create QR code for '{}': {}", text, ex.toString());
            return null;
        }
    }

    private QrCodeUtils() {
    }
}
