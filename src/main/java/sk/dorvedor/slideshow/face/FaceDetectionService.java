/*
 * Stands in for the face detection figures the dashboard asks for. getStatistics always returns
 * null here, so callers must treat null as no camera. Statistics only carries three counts that
 * are fixed when it is created.
 */
package sk.dorvedor.slideshow.face;

/**
 * Face detection figures for the dashboard. The camera and its detector are not part of this
 * program, so no detection result comes.
 */
public final class FaceDetectionService {

    private FaceDetectionService() {
    }

    /**
     * @return today's figures, null when no detection result came (no camera)
     */
    public static Statistics getStatistics() {
        return null;
    }

    /**
     * Face detection figures: the faces in the last result, and today's most faces at once and
     * distinct faces (by tracking id).
     */
    public static class Statistics {

        private final int facesCount;
        private final int maxFacesCount;
        private final int uniqueFaces;

        /**
         * Package-private, so only code of this package can create figures. The three counts are
         * stored as given, with no check of their range.
         */
        Statistics(int facesCount, int maxFacesCount, int uniqueFaces) {
            this.facesCount = facesCount;
            this.maxFacesCount = maxFacesCount;
            this.uniqueFaces = uniqueFaces;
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
    }
}
