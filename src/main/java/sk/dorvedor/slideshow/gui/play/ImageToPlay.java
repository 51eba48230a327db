/*
 * Shows an image item through the show helper, reading background type, animation speed, animation
 * types and zoom-pan from the item's properties and falling back to defaults when the item or a
 * property is absent. prepare hands over the same content, description config, background and play
 * id so the prepared image matches the one play shows.
 */
package sk.dorvedor.slideshow.gui.play;

import org.apache.commons.lang3.StringUtils;

import sk.dorvedor.slideshow.enums.ImageBackgroundType;
import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.music.MusicPlayer;

/**
 * Image - plays in the showHelper.
 */
public class ImageToPlay extends ToPlay {

    /**
     * The length goes over in milliseconds, so a 5 second item passes 5000. A missing or empty
     * speed becomes 0 and missing animation types become null.
     */
    @Override
    public void play(ShowHelper showHelper) throws CantShowException {
        // The item may be null, so every property falls back to its default.
        String backgroundType = getItem() != null ? getItem().getProperties().get("imageBackgroundType") : null;
        String animationSpeed = getItem() != null ? getItem().getProperties().get("animationSpeed") : null;
        String animationTypes = getItem() != null ? getItem().getProperties().get("animationTypes") : null;
        // Only the exact lowercase string "true" turns zoom-pan on; "TRUE" or "yes" leave it off.
        boolean zoomPan = getItem() != null && "true".equals(getItem().getProperties().get("zoomPan"));
        showHelper.showImage(getContent(), resolveDescTextConfig(),
                backgroundType != null && !backgroundType.isEmpty() ? ImageBackgroundType.valueOf(backgroundType) : ImageBackgroundType.NONE,
                getLength() * 1000, StringUtils.isEmpty(animationSpeed) ? 0 : Integer.parseInt(animationSpeed),
                StringUtils.isEmpty(animationTypes) ? null : getAnimationTypes(animationTypes),
                zoomPan, getPlayId()
        );
    }

    @Override
    public void prepare(ShowHelper showHelper) {
        String backgroundType = getItem() != null ? getItem().getProperties().get("imageBackgroundType") : null;
        // Uses the same background resolution as play so the prepared image matches the shown one.
        showHelper.prepareImage(getContent(), resolveDescTextConfig(),
                backgroundType != null && !backgroundType.isEmpty() ? ImageBackgroundType.valueOf(backgroundType) : ImageBackgroundType.NONE,
                getPlayId()
        );
    }

    /**
     * Images have no audio, so the music player path always fails.
     */
    @Override
    public void play(MusicPlayer musicPlayer) throws CantShowException { // NOSONAR
        throw new CantShowException("Image can't be played in music player");
    }

    @Override
    public String toString() {
        return "Image{"
                + "content='" + getContent() + '\''
                + ", position='" + getPosition() + '\''
                + '}';
    }

}
