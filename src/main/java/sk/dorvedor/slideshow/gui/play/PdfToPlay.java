/*
 * Shows a PDF one page per play, tracking which page comes next and how many pages exist so the
 * playlist can stay on this item while pages remain. Each play shows the stored page and advances
 * the index; the page count comes back from the show helper, so canGoForward is only meaningful
 * after the first play. Each page gets its own negative play id derived from the item's id.
 */
package sk.dorvedor.slideshow.gui.play;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.music.MusicPlayer;

/**
 * PDF file. Skips when exhausted.
 */
public class PdfToPlay extends ToPlay {

    /**
     * Zero-based index of the next page to show; after play it is one past the page on screen.
     */
    private int pageIndex;
    /**
     * Zero until the first play returns a page count.
     */
    private int pageCount;

    @Override
    public void play(ShowHelper showHelper) throws CantShowException {
        int tempPageIndex = pageIndex;
        pageIndex++;
        String animationSpeed = getItem() != null ? getItem().getProperties().get("animationSpeed") : null;
        String animationTypes = getItem() != null ? getItem().getProperties().get("animationTypes") : null;
        boolean zoomPan = getItem() != null && "true".equals(getItem().getProperties().get("zoomPan"));
        // The length is scaled by 1000; an empty animation speed becomes 0 and an empty type list
        // null, while a non-numeric speed throws. With play id 7, page 0 gets -7 and page 2 gets
        // -21.
        pageCount = showHelper.showPdf(getContent(), tempPageIndex, resolveDescTextConfig(), getLength() * 1000,
                StringUtils.isEmpty(animationSpeed) ? 0 : Integer.parseInt(animationSpeed),
                StringUtils.isEmpty(animationTypes) ? null : getAnimationTypes(animationTypes),
                zoomPan,
                getPlayId() * -(tempPageIndex + 1)
        );
    }

    @Override
    public void prepare(ShowHelper showHelper) {
        // Prepares the next page under the same id the following play will give it.
        showHelper.preparePdf(getContent(), pageIndex, getPlayId() * -(pageIndex + 1));
    }

    @Override
    public void play(MusicPlayer musicPlayer) throws CantShowException { // NOSONAR
        throw new CantShowException("PDF can't be played in music player");
    }

    @Override
    public boolean canGoForward() {
        // The file is checked again on each call, so a deleted PDF ends paging.
        return new File(getContent()).exists() && pageIndex < pageCount;
    }

    @Override
    public boolean canGoBackward() {
        // Steps back two pages because pageIndex already points past the page on screen: showing
        // page 2 leaves 3, which becomes 1, and the next play shows page 1; on page 0 the index is
        // 1 and nothing changes.
        if (new File(getContent()).exists() && pageIndex > 1) {
            pageIndex = pageIndex - 2;
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "Pdf{"
                + "content='" + getContent() + '\''
                + ", position=" + getPosition()
                + ", pageIndex=" + pageIndex
                + '}';
    }

}
