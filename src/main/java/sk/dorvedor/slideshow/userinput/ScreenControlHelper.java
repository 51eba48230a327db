/*
 * Builds the on-screen dialogs that switch the screen layout, switch the playlist, or change how
 * long the current item stays on screen. The two chooser dialogs load their options from the
 * database and map each entity to a display string in list order. The index of the chosen string
 * then finds the matching entity. When an override is already active, an extra "restore original"
 * entry is added past the end of the entity list, and picking it clears the override. The duration
 * dialog reads the current position and item of an entity-backed playlist, writes the edited
 * seconds back through ContentDao and reports the result as a toast.
 */
package sk.dorvedor.slideshow.userinput;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.gui.GuiCreatorImpl;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.layout.ScreenLayoutWrapper;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.playlist.CurrentPlaylistResolver;
import sk.dorvedor.slideshow.playlist.EntityPlaylistWrapper;
import sk.dorvedor.slideshow.playlist.PlaylistWrapper;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Helper for on-screen controls
 */
public class ScreenControlHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ScreenControlHelper.class);

    /**
     * Shows a modal choice of layouts owned by the given window and applies the pick through
     * CurrentScreenLayoutResolver.
     */
    public static void showChangeLayout(Window window) {
        List<ScreenLayout> screenLayouts = getAllLayouts();
        ScreenLayoutWrapper currentLayout = CurrentScreenLayoutResolver.getCurrentLayoutDirect();
        // True when a layout override is active; the same flag adds the restore entry and later
        // decides how the selected index is read.
        boolean setLayout = CurrentScreenLayoutResolver.isSetScreenLayout();

        //Get default value
        Integer currentLayoutId = currentLayout != null ? currentLayout.getId() : null;

        //Map list to Choice dialog
        List<String> layoutNames = new ArrayList<>();
        // Stays null when no layout id matches the current one (or no layout is current), so the
        // dialog opens with nothing preselected.
        String selectedValue = null;
        for (ScreenLayout layout : screenLayouts) {
            layoutNames.add(layout.getName());
            if (layout.getId().equals(currentLayoutId)) {
                selectedValue = layout.getName();
            }
        }
        if (setLayout) {
            // Added after every layout name, so its index equals screenLayouts.size(); with three
            // layouts the names sit at 0 to 2 and this entry at 3.
            layoutNames.add(Localization.getString("set_original_screen_layout"));
        }

        ChoiceDialog<String> dialog = new ChoiceDialog<>(selectedValue, layoutNames);
        dialog.initOwner(window);
        dialog.setTitle(Localization.getString("change_screen_layout"));
        dialog.setHeaderText(null);

        dialog.showAndWait().ifPresent(selected -> {
            // indexOf gives the first position of the chosen string, which lines up with
            // screenLayouts because the names were added in the same order.
            int index = layoutNames.indexOf(selected);
            // The restore entry is only recognised when the override flag was set while the dialog
            // was built; otherwise every index maps straight into screenLayouts.
            if (setLayout && (index == screenLayouts.size())) {
                //Original layout will be set again
                CurrentScreenLayoutResolver.clearSetScreenLayout();
            } else {
                //Set new layout
                CurrentScreenLayoutResolver.setScreenLayout(screenLayouts.get(index).getId());
            }
        });
    }

    /**
     * Works like showChangeLayout, but reads the current playlist through the main playlist
     * panel's item thread and applies the pick through the main item thread from
     * PlatformDependentFactory.
     */
    public static void showChangePlaylist(Window window) {
        List<Playlist> playlists = getAllPlaylists();
        CurrentPlaylistResolver resolver = GuiCreatorImpl.getInstance().getMainPlaylistPanel().getItemThread()
                .getCurrentPlaylistResolver();
        PlaylistWrapper currentPlaylist = resolver.getCurrentPlaylist();
        boolean setPlaylist = resolver.isSetPlaylist();

        //Get default value
        Long currentPlaylistId = currentPlaylist != null ? currentPlaylist.getId() : null;

        //Map list to Choice dialog
        List<String> playlistNames = new ArrayList<>();
        String selectedValue = null;
        for (Playlist playlist : playlists) {
            // The label is an optional number prefix, the name, and the localized action in
            // parentheses; number 2 and name "Lobby" give "(2.) Lobby (...)", and a null number
            // drops the prefix.
            String name = (playlist.getNumber() != null ? ("(" + playlist.getNumber() + ".) ") : "") + playlist.getName()
                    + " (" + Localization.getString("playlist_action_" + playlist.getAction().name()) + ")";
            playlistNames.add(name);
            if (playlist.getId().equals(currentPlaylistId)) {
                selectedValue = name;
            }
        }
        if (setPlaylist) {
            playlistNames.add(Localization.getString("set_original_playlist"));
        }

        ChoiceDialog<String> dialog = new ChoiceDialog<>(selectedValue, playlistNames);
        dialog.initOwner(window);
        dialog.setTitle(Localization.getString("change_playlist_info"));
        dialog.setHeaderText(null);

        dialog.showAndWait().ifPresent(selected -> {
            int index = playlistNames.indexOf(selected);
            // The restore entry was added last, so its index is playlists.size(); any smaller
            // index picks the playlist at that position.
            if (setPlaylist && (index == playlists.size())) {
                //Original playlist will be set again
                PlatformDependentFactory.getMainItemThread().getCurrentPlaylistResolver().clearSetPlaylist();
            } else {
                //Set new playlist
                PlatformDependentFactory.getMainItemThread().getCurrentPlaylistResolver()
                        .setPlaylist(playlists.get(index).getId(), "On-screen controls");
            }
        });
    }

    /**
     * Only playlists wrapped as EntityPlaylistWrapper have an item at a position that can be
     * edited; any other kind of playlist gets an error toast instead.
     */
    public static void showChangeDuration(Window window) {
        CurrentPlaylistResolver resolver = PlatformDependentFactory.getMainItemThread().getCurrentPlaylistResolver();
        PlaylistWrapper playlist = resolver.getCurrentPlaylist();
        if (playlist instanceof EntityPlaylistWrapper entityPlaylist) {
            //Detect current content and it's length
            final int position;
            // Pairs the item with its current length in seconds; the length fills the text field
            // and the item label goes in the header.
            final Couple<Item, Integer> item;
            // Any failure while reading the position or item stops here, with a log entry and
            // error toast, before a dialog is shown.
            try {
                // The position is captured once and reused for the update, so the write goes to
                // this index rather than one read again after the dialog closes.
                position = entityPlaylist.getPosition();
                item = ContentDao.getInstance().getItem(entityPlaylist.getId(), position);
            } catch (Exception ex) {
                LOG.error("Can't change content length", ex);
                PlatformDependentFactory.showToast(Localization.getString("change_content_length_error"), true);
                return;
            }

            //Create text dialog which accepts only up to 5 digits
            TextInputDialog dialog = new TextInputDialog(item.getSecond().toString());
            dialog.initOwner(window);
            dialog.setTitle(Localization.getString("change_current_content_duration"));
            dialog.setHeaderText(Localization.getString("change_current_content_duration") + ": " + item.getFirst().getLabel());
            dialog.setContentText(Localization.getString("seconds") + ":");

            TextField editor = dialog.getEditor();
            editor.setTextFormatter(new TextFormatter<>(change -> {
                // Accepts an edit only if the full resulting text is 0 to 5 digits: "12345"
                // passes, while "123456" or "-1" is refused and the field stays unchanged.
                if (change.getControlNewText().matches("\\d{0,5}")) {
                    return change;
                } else {
                    return null;
                }
            }));
            dialog.getDialogPane().setPrefWidth(350);

            dialog.showAndWait().ifPresent(text -> {
                try {
                    // An empty field passes the formatter but makes parseInt throw; the catch
                    // below then shows the error toast. Five digits top out at 99999, which fits
                    // in an int.
                    int length = Integer.parseInt(text);
                    ContentDao.getInstance().updateLength(playlist.getId(), position, length);
                    PlatformDependentFactory.showToast(
                            Localization.getString("change_content_length") + ": " + length + "s", false);
                } catch (Exception ex) {
                    LOG.error("Can't change content length", ex);
                    PlatformDependentFactory.showToast(Localization.getString("change_content_length_error"), true);
                }
            });
        } else {
            PlatformDependentFactory.showToast(Localization.getString("change_content_duration_wrong_playlist"), true);
        }
    }

    /**
     * Return list of layouts
     *
     * @return list of all layouts
     */
    private static List<ScreenLayout> getAllLayouts() {
        try {
            // A SQL failure gives an empty list, so the chooser still opens, holding only the
            // restore entry if an override is active.
            return ScreenLayoutDao.getInstance().getAllWithoutPowerOff();
        } catch (SQLException ex) {
            LOG.error("Can't get playlists from database", ex);
            return Collections.emptyList();
        }
    }

    /**
     * Return list of playlists
     *
     * @return list of all playlists
     */
    private static List<Playlist> getAllPlaylists() {
        try {
            // Passes the ids of MusicType.NONE and MusicType.VIDEO as the filter for which
            // playlists are loaded.
            return PlaylistDao.getInstance().getAllWithMusicTypes(MusicType.NONE.getId(), MusicType.VIDEO.getId());
        } catch (SQLException ex) {
            LOG.error("Can't get playlists from database", ex);
            return Collections.emptyList();
        }
    }

}
