/*
 * Describes which panels are currently playing on this device, as a compact Base64 payload for
 * other peers and as a PanelInfo list. Only panels with an ItemThread are included. A pair without
 * a PanelItem is shown as "Background audio". Each encoded panel holds a 4-byte item id (-1 if no
 * item or id), name, a main-panel byte, playlist name ("" if none) and playlist sync code.
 * deserializeCurrentPanels reads that layout back, skipping the id. Both list methods sort by
 * PanelInfo's natural order.
 */
package sk.dorvedor.slideshow.communication;

import com.google.api.client.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.communication.utils.DeserializeData;
import sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.playlist.PlaylistWrapper;
import sk.dorvedor.slideshow.utils.Couple;

public class PanelStateUtils {

    public static String serializeCurrentPanels() throws IOException {
        List<Couple<PanelItem, ItemThread>> itemThreads = PlatformDependentFactory.getAllItemThreads();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Only panels with a running thread are written
        int count = 0;
        for (Couple<PanelItem, ItemThread> couple : itemThreads) {
            if (couple.getSecond() != null) {
                count++;
            }
        }
        // Both loops use the same null-thread filter, so this leading byte matches the number of
        // entries written. For example, three pairs with one null thread give 1 byte with value 2
        // and two entries.
        output.write(count);
        for (Couple<PanelItem, ItemThread> couple : itemThreads) {
            if (couple.getSecond() != null) {
                // The id is written so the layout has a fixed 4-byte slot before the name, but the
                // reader skips it rather than using it.
                output.write(PayloadSerializationUtils.serializeInt(
                        couple.getFirst() == null || couple.getFirst().getId() == null ? -1 :
                            couple.getFirst().getId().intValue()));
                PayloadSerializationUtils.serializeString(
                        couple.getFirst() != null ? couple.getFirst().getName() : "Background audio", output);
                output.write(
                        couple.getFirst() != null && couple.getFirst().isMainPanel() ? 1 : 0);
                PlaylistWrapper currentPlaylist = couple.getSecond().getCurrentPlaylistResolver().getCurrentPlaylist();
                PayloadSerializationUtils.serializeString(currentPlaylist != null ? currentPlaylist.getName() : "",
                        output);
                PayloadSerializationUtils.serializeString(couple.getSecond().getPlaylistSyncCode(), output);
            }
        }
        return Base64.encodeBase64String(output.toByteArray());
    }

    /**
     * Builds the same per-panel data as serializeCurrentPanels directly as objects, for the local
     * device's entry, without the id or any encoding.
     */
    public static List<DeviceInfo.PanelInfo> getLocalCurrentPanels() {
        List<Couple<PanelItem, ItemThread>> itemThreads = PlatformDependentFactory.getAllItemThreads();
        List<DeviceInfo.PanelInfo> result = new ArrayList<>();
        for (Couple<PanelItem, ItemThread> couple : itemThreads) {
            if (couple.getSecond() != null) {
                DeviceInfo.PanelInfo panelInfo = new DeviceInfo.PanelInfo();
                panelInfo.setPanelName(couple.getFirst() != null ? couple.getFirst().getName() : "Background audio");
                panelInfo.setMainPanel(couple.getFirst() != null && couple.getFirst().isMainPanel());
                PlaylistWrapper currentPlaylist = couple.getSecond().getCurrentPlaylistResolver().getCurrentPlaylist();
                panelInfo.setPlaylistName(currentPlaylist != null ? currentPlaylist.getName() : "");
                panelInfo.setPlaylistSyncCode(couple.getSecond().getPlaylistSyncCode());
                result.add(panelInfo);
            }
        }
        Collections.sort(result);
        return result;
    }

    public static List<DeviceInfo.PanelInfo> deserializeCurrentPanels(String stringData) {
        byte[] data = Base64.decodeBase64(stringData);
        // The first decoded byte is the panel count written by serializeCurrentPanels, and offset
        // then walks forward field by field.
        int length = data[0];
        int offset = 1;
        List<DeviceInfo.PanelInfo> result = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            // Skipping exactly four bytes assumes the writer's int slot is four bytes wide; the
            // string fields then carry their own end offsets.
            offset += 4; // Skip item ID
            DeviceInfo.PanelInfo panelInfo = new DeviceInfo.PanelInfo();
            DeserializeData<String> string = PayloadSerializationUtils.deserializeString(data, offset);
            panelInfo.setPanelName(string.getValue());
            offset = string.getOffset();

            panelInfo.setMainPanel(data[offset] == 1);
            offset++;

            // Playlist name
            string = PayloadSerializationUtils.deserializeString(data, offset);
            panelInfo.setPlaylistName(string.getValue());
            offset = string.getOffset();

            // Playlist sync code
            string = PayloadSerializationUtils.deserializeString(data, offset);
            panelInfo.setPlaylistSyncCode(string.getValue());
            offset = string.getOffset();

            result.add(panelInfo);
        }
        Collections.sort(result);
        return result;
    }
}
