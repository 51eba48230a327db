package sk.dorvedor.slideshow.face;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

import sk.dorvedor.slideshow.item.ItemCounter;

/**
 * Takes the results of the face detection of a camera (the camera and its detector are not part
 * of this program) and keeps today's figures for the dashboard. Each result is handed to
 * {@link ItemCounter#processFaceDetectionData(FaceDetectionResult)} for the play statistics.
 */
public final class FaceDetectionService {

    private static final Object LOCK = new Object();

    /**
     * Guarded by LOCK; the figures start again when the day changes.
     */
    private static LocalDate day;
    private static final Set<Integer> uniqueTrackingIds = new HashSet<>();
    private static int lastFacesCount;
    private static int maxFacesCount;
    private static LocalDateTime lastDetection;

    private FaceDetectionService() {
    }

    /**
     * Records one detection result and passes it to the play statistics.
     */
    public static void processResult(FaceDetectionResult result) {
        ItemCounter.processFaceDetectionData(result);
        LocalDateTime now = LocalDateTime.now();
        synchronized (LOCK) {
            if (!now.toLocalDate().equals(day)) {
                day = now.toLocalDate();
                uniqueTrackingIds.clear();
                maxFacesCount = 0;
            }
            if (result.getTrackingIds() != null) {
                uniqueTrackingIds.addAll(result.getTrackingIds());
            }
            lastFacesCount = result.getFacesCount();
            maxFacesCount = Math.max(maxFacesCount, result.getFacesCount());
            lastDetection = now;
        }
    }

    /**
     * @return today's figures, null when no detection result came (no camera)
     */
    public static Statistics getStatistics() {
        synchronized (LOCK) {
            if (lastDetection == null) {
                return null;
            }
            boolean today = LocalDate.now().equals(day);
            return new Statistics(lastFacesCount, today ? maxFacesCount : 0,
                    today ? uniqueTrackingIds.size() : 0, lastDetection);
        }
    }

    /**
     * Face detection figures: the faces in the last result, and today's most faces at once and
     * distinct faces (by tracking id).
     */
    public static class Statistics {

        private final int facesCount;
        private final int maxFacesCount;
        private final int uniqueFaces;
        private final LocalDateTime lastDetection;

        Statistics(int facesCount, int maxFacesCount, int uniqueFaces, LocalDateTime lastDetection) {
            this.facesCount = facesCount;
            this.maxFacesCount = maxFacesCount;
            this.uniqueFaces = uniqueFaces;
            this.lastDetection = lastDetection;
        }

        public int getFacesCount() {
            return facesCount;
        }

        public int getMaxFacesCount() {
            return maxFacesCount;
        }

        public int getUniqueFaces() {
            return uniqueFaces;
        }

        public LocalDateTime getLastDetection() {
            return lastDetection;
        }
    }
}
