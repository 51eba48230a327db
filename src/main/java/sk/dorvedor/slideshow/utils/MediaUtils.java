package sk.dorvedor.slideshow.utils;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Platform dependent reading of media files: dimensions, video metadata and thumbnails.
 */
public abstract class MediaUtils {

    /**
     * Adds "width" and "height" of the image to the JSON object.
     *
     * @param target image file
     * @param json   object to fill
     */
    public abstract void getImageDimensions(File target, JsonObject json);

    /**
     * Adds the duration (in seconds), the dimensions and the bitrate of the video to the JSON object.
     *
     * @param target video file
     * @param json   object to fill
     */
    public abstract void getVideoMetadata(File target, JsonObject json);

    /**
     * Creates a JPEG thumbnail of a content file.
     *
     * @param fileName file name relative to the content folder
     * @param height   height of the thumbnail in pixels
     * @return thumbnail data, empty for files without a thumbnail
     */
    public abstract InputStream createThumb(String fileName, int height) throws IOException;
}
