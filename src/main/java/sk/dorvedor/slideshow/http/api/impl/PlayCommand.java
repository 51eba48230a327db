/*
 * Plays a file picked in the file manager by swapping a player's current playlist for a one-item
 * playlist. processToJson reads the hash, the play length and an optional panel choice, and strips
 * CONTENT_PATH from the file's path. playFile then picks the item thread and sets the playlist on
 * it. The response echoes the hash under "play".
 */
package sk.dorvedor.slideshow.http.api.impl;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.JsonUtils;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.playlist.CurrentPlaylistResolver;
import sk.dorvedor.slideshow.playlist.PlaylistWrapper;
import sk.dorvedor.slideshow.playlist.SingleItemPlaylistWrapper;
import sk.dorvedor.slideshow.utils.FileHashUtils;
import sk.dorvedor.slideshow.utils.FileUtils2;

/**
 * Plays a file selected in the file manager.
 */
public class PlayCommand extends JsonCommand {

    @Override
    protected JsonObject processToJson(final Map<String, List<String>> params) throws Exception {
        final String hash = params.get("targets[]").get(0);
        final File target = FileHashUtils.resolveHash(hash);
        final int length = getLength(params.get("length"));
        final List<String> panelIds = params.get("panelId");
        Integer panelId = null;
        boolean forceAudio = false;
        // "panelId" is either the word "audio" in any case, which forces the audio thread, or a
        // numeric panel id. Any other text makes Integer.parseInt throw.
        if (panelIds != null && !panelIds.isEmpty()) {
            if (panelIds.get(0).equalsIgnoreCase("audio")) {
                forceAudio = true;
            } else {
                panelId = Integer.parseInt(panelIds.get(0));
            }
        }
        String fileName = target.getAbsolutePath();
        // Removes every occurrence of CONTENT_PATH, leaving a path relative to the content root
        // that is used for the playlist item.
        fileName = fileName.replace(FileConstants.CONTENT_PATH, "");
        //Do actual work
        playFile(fileName, panelId, forceAudio, length);
        final JsonObject result = new JsonObject();
        result.add("play", JsonUtils.toArray(hash));
        return result;
    }

    private void playFile(final String fileName, final Integer panelId, final boolean forceAudio, final int length) {
        final CurrentPlaylistResolver resolver;
        // An explicit panel takes priority. Otherwise forceAudio or an audio extension routes the
        // file to the audio thread, and everything else goes to the main thread.
        if (panelId != null) {
            resolver = PlatformDependentFactory.getItemThread(panelId).getCurrentPlaylistResolver();
        } else if (forceAudio || FileConstants.AUDIO_EXTENSIONS.contains(FileUtils2.getExtension(fileName))) {
            resolver = PlatformDependentFactory.getAudioItemThread().getCurrentPlaylistResolver();
        } else {
            resolver = PlatformDependentFactory.getMainItemThread().getCurrentPlaylistResolver();
        }
        // The relative file name fills both name arguments of the Item. The playlist is set with
        // the label "File manager".
        final Item i = new Item(null, fileName, ItemType.IMAGE, fileName);
        final PlaylistWrapper pw = new SingleItemPlaylistWrapper(i, length, MusicType.VIDEO);
        resolver.setPlaylist(pw, "File manager");
    }

    /**
     * Falls back to 60 when "length" is missing or empty. A non-numeric value makes
     * Integer.parseInt throw.
     */
    private int getLength(final List<String> lengths) {
        if (lengths != null && !lengths.isEmpty()) {
            return Integer.parseInt(lengths.get(0));
        }
        return 60;
    }

}
