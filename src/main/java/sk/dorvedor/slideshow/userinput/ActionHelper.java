/*
 * Carries out user-input actions: showing the help, info or cloud-pairing screen fullscreen,
 * switching to a playlist by number and changing the display length of the current item.
 * Fullscreen screens are queued onto the main playlist panel's display thread. There the window
 * goes fullscreen on the UI thread, the content is shown and kept on screen by sleeping, and
 * fullscreen is switched off again. Failures are reported through a toast and the log.
 */
package sk.dorvedor.slideshow.userinput;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.cloud.CloudPairingService;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.gui.AbstractGuiCreator;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.item.ItemCounter;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.playlist.CurrentPlaylistResolver;
import sk.dorvedor.slideshow.playlist.EntityPlaylistWrapper;
import sk.dorvedor.slideshow.playlist.InfiniteItemPlaylistWrapper;
import sk.dorvedor.slideshow.playlist.PlaylistWrapper;
import sk.dorvedor.slideshow.utils.InterruptableConsumer;

/**
 * Helper class for user input actions.
 */
public class ActionHelper {
    private static final Logger LOG = LoggerFactory.getLogger(ActionHelper.class);

    /**
     * Keeps the instruction screen up for 30 seconds and records it in ItemCounter under "Help".
     */
    public static void showHelp() {
        showFullscreen(mainItemThread -> {
            mainItemThread.getShowHelper().showInstructionScreen();
            ItemCounter.addItem("Help", null);
            mainItemThread.sleep(30000);
        });
    }

    public static void showInfo() {
        showFullscreen(mainItemThread -> {
            // The style hides h2 headings from the hardware page and sizes text relative to the
            // viewport. The version line comes first, and the screen stays for 20 seconds.
            StringBuilder builder = new StringBuilder("<html><head><style>*{font-size:2.9vmin} body{padding:1%; background-color: white} h2 {display: none;}</style></head><body><b>");
            builder.append(Localization.getString("version")).append(":</b> ").append(BuildInfo.VERSION).append("<br>")
                    .append(PlatformDependentFactory.getAboutHardwarePage(false).getPage())
                    .append("</body></html>");
            mainItemThread.getShowHelper().showHtml(builder.toString(), null, false, -1);
            ItemCounter.addItem("Info", null);
            mainItemThread.sleep(20000);
        });
    }

    public static void showCloudPairing() {
        showFullscreen(mainItemThread -> {
            CloudPairingService.PendingPairing pairing = CloudPairingService.getPending();
            // With no pending pairing nothing is shown, though the wrapper still switches
            // fullscreen on and back off.
            if (pairing == null) {
                return;
            }
            // The localized texts, server URL and code are HTML-escaped. The QR image is requested
            // at 540 and displayed at 45vmin.
            String html = "<html><head><style>body{margin:0; height:100vh; display:flex; align-items:center; "
                    + "justify-content:center; background-color:white; font-family:sans-serif; text-align:center; "
                    + "color:#222} h1{font-size:5vmin; margin:0 0 2vmin} .code{font-size:11vmin; font-weight:bold; "
                    + "font-family:monospace; letter-spacing:1vmin} img{width:45vmin; height:45vmin} p{font-size:3vmin; "
                    + "margin:1.5vmin}</style></head><body><div><h1>"
                    + org.apache.commons.text.StringEscapeUtils.escapeHtml4(Localization.getString("connect_to_cloud"))
                    + "</h1><img src='" + pairing.getQrCode(540) + "'/><p>"
                    + org.apache.commons.text.StringEscapeUtils.escapeHtml4(Localization.getString("cloud_pairing_scan"))
                    + "</p><p><b>" + org.apache.commons.text.StringEscapeUtils.escapeHtml4(pairing.getServerUrl())
                    + "/player/pairing</b></p><div class='code'>" + org.apache.commons.text.StringEscapeUtils.escapeHtml4(pairing.getCode())
                    + "</div><p>" + org.apache.commons.text.StringEscapeUtils.escapeHtml4(Localization.getString("cloud_pairing_waiting"))
                    + "</p></div></body></html>";
            mainItemThread.getShowHelper().showHtml(html, null, false, -1);
            ItemCounter.addItem("Cloud pairing", null);
            // Waits at most 600000 ms, which is 10 minutes, checking every 2 seconds. It leaves
            // earlier as soon as the pairing status is no longer PENDING.
            long end = System.currentTimeMillis() + 600000L;
            while (System.currentTimeMillis() < end && CloudPairingService.getStatus() == CloudPairingService.Status.PENDING) {
                mainItemThread.sleep(2000);
            }
        });
    }

    /**
     * Runs the content on the display thread's queue rather than on the caller's thread, so the
     * caller returns at once.
     */
    private static void showFullscreen(InterruptableConsumer<DisplayItemThread> runnable) {
        AbstractGuiCreator<?> guiCreator = PlatformDependentFactory.getGuiCreator();
        DisplayItemThread mainItemThread = guiCreator.getMainPlaylistPanel().getItemThread();
        mainItemThread.addToRun(() -> {
            PlatformDependentFactory.runOnUiThread(() -> guiCreator.setFullscreen(true));
            try {
                runnable.run(mainItemThread);
            } finally {
                PlatformDependentFactory.runOnUiThread(() -> guiCreator.setFullscreen(false));
            }
        });
    }

    /**
     * Does nothing if no playlist has the given number. Audio playlists go to the audio thread's
     * resolver and all others to the main thread's resolver, with "Key" passed as the source.
     */
    public static void changePlaylistToNumber(int number) {
        try {
            Playlist playlist = PlaylistDao.getInstance().getByNumber(number);
            if (playlist != null) {
                CurrentPlaylistResolver currentPlaylistResolver;
                if (playlist.getMusic() == MusicType.AUDIO) {
                    currentPlaylistResolver = PlatformDependentFactory.getAudioItemThread().getCurrentPlaylistResolver();
                } else {
                    currentPlaylistResolver = PlatformDependentFactory.getMainItemThread().getCurrentPlaylistResolver();
                }
                currentPlaylistResolver.setPlaylist(playlist.getId(), "Key");
            }
        } catch (SQLException ex) {
            LOG.error("Can't change playlist", ex);
            PlatformDependentFactory.showToast(Localization.getString("database_error"), false);
        }
    }

    /**
     * Adds diff seconds to the length of the item currently playing. For example, a length of 10
     * with diff -3 is saved as 7, while a length of 1 with diff -1 gives 0 and is rejected with an
     * error toast.
     */
    public static void changeLength(int diff) {
        CurrentPlaylistResolver currentPlaylistResolver = PlatformDependentFactory.getMainItemThread().getCurrentPlaylistResolver();
        PlaylistWrapper playlist = currentPlaylistResolver.getCurrentPlaylist();
        if (playlist instanceof EntityPlaylistWrapper) {
            EntityPlaylistWrapper entityPlaylist = (EntityPlaylistWrapper) playlist;
            try {
                int position = entityPlaylist.getPosition();
                // For database playlists, the length is read from and written back to ContentDao
                // by playlist id and current position.
                int length = ContentDao.getInstance().getLength(entityPlaylist.getId(), position) + diff;
                if (length < 1) {
                    LOG.warn("Can't set playlist length to {}s", length);
                    PlatformDependentFactory.showToast(Localization.getString("change_content_length_error"), false);
                } else {
                    ContentDao.getInstance().updateLength(entityPlaylist.getId(), position, length);
                    String text = Localization.getString("change_content_length") + ": " + length + "s";
                    PlatformDependentFactory.showToast(text, false);
                }
            } catch (Exception ex) {
                LOG.error("Can't change content length", ex);
                PlatformDependentFactory.showToast(Localization.getString("change_content_length_error"), false);
            }
        } else if (playlist instanceof InfiniteItemPlaylistWrapper) {
            InfiniteItemPlaylistWrapper infinitePlaylist = (InfiniteItemPlaylistWrapper) playlist;
            // For infinite-item playlists, the length is changed on the wrapper object itself.
            int length = infinitePlaylist.getLength() + diff;
            if (length < 1) {
                LOG.warn("Can't set playlist length to less that 1");
                PlatformDependentFactory.showToast(Localization.getString("change_content_length_error"), false);
            } else {
                infinitePlaylist.setLength(length);
                String text = Localization.getString("change_content_length") + ": " + length + "s";
                PlatformDependentFactory.showToast(text, false);
            }
        } else {
            // Any other playlist type has no adjustable length, so only the error toast is shown.
            PlatformDependentFactory.showToast(Localization.getString("change_content_length_error"), false);
        }
    }

}
