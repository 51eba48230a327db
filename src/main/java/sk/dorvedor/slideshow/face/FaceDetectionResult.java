/*
 * An immutable holder for one detection frame: the face count and the optional tracking ids.
 */
package sk.dorvedor.slideshow.face;

import java.util.List;

/**
 * One result of the face detection on a camera frame: how many faces were seen, and the tracking
 * ids the detector gave them. A tracking id stays the same while a face stays in view, and new
 * faces get higher ids.
 */
public class FaceDetectionResult {

    private final int facesCount;
    /**
     * Stored as given, so the caller's later changes to the list show through. Its size is not
     * checked against facesCount.
     */
    private final List<Integer> trackingIds;

    /**
     * @param facesCount  faces seen in the frame
     * @param trackingIds tracking ids of the faces, null when the detector doesn't track faces
     */
    public FaceDetectionResult(int facesCount, List<Integer> trackingIds) {
        this.facesCount = facesCount;
        this.trackingIds = trackingIds;
    }

    public int getFacesCount() {
        return facesCount;
    }

    /**
     * @return tracking ids, may be null
     */
    public List<Integer> getTrackingIds() {
        return trackingIds;
    }
}
