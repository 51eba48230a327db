/*
 * Controls the main window, which has a left drawer with device info and a right drawer with
 * playback controls. initialize fills the localized labels and wires the volume slider, the Escape
 * key, overlay clicks and swipes to open and close the drawers. Each drawer slides with a 250 ms
 * TranslateTransition, and a translateX of 0 is treated as open. The overlay is hidden only when
 * both drawers are away from 0. The playback buttons and change dialogs forward to the main
 * playlist panel's item thread and ScreenControlHelper.
 */
package sk.dorvedor.slideshow.userinput;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.TranslateTransition;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.gui.GuiCreatorImpl;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.layout.ScreenLayoutWrapper;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.network.NetworkInfoResolver;
import sk.dorvedor.slideshow.playlist.PlaylistWrapper;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * JavaFx controller for main window
 */
public class MainController implements Initializable {

    @FXML
    private Label drawerVersion;
    @FXML
    private Label drawerIp;
    @FXML
    private Label drawerDevice;

    @FXML
    private Label controlLayoutCurrent;
    @FXML
    private Label controlPlaylistCurrent;
    @FXML
    private Label controlMediaCurrent;

    @FXML
    private Label controlMediaTitle;

    @FXML
    private Label controlLayoutTitle;
    @FXML
    private Button controlLayoutChange;

    @FXML
    private Label controlPlaylistTitle;
    @FXML
    private Button controlPlaylistChange;

    @FXML
    private Button controlDurationChange;

    @FXML
    private Label controlVolumeTitle;
    @FXML
    private Slider controlVolumeState;

    @FXML
    private VBox drawerList;
    @FXML
    private VBox leftDrawer;
    @FXML
    private ScrollPane rightDrawer;
    @FXML
    private Pane overlay;
    @FXML
    private StackPane drawerLayout;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        drawerVersion.setText("Ver.: " + BuildInfo.VERSION);

        controlMediaTitle.setText(Localization.getString("current_media") + ":");
        controlLayoutTitle.setText(Localization.getString("active_screen_layout") + ":");
        controlLayoutChange.setText(Localization.getString("change_screen_layout"));
        controlPlaylistTitle.setText(Localization.getString("active_playlist") + ":");
        controlPlaylistChange.setText(Localization.getString("change_playlist"));
        controlDurationChange.setText(Localization.getString("change_content_duration"));
        controlVolumeTitle.setText(Localization.getString("volume") + ":");

        ScreenMenuHelper.init(drawerList);
        leftDrawer.setCursor(Cursor.DEFAULT);
        rightDrawer.setCursor(Cursor.DEFAULT);
        overlay.setCursor(Cursor.DEFAULT);

        // The listener fires on every value change, including setValue in setRightDrawerTexts, and
        // intValue truncates the value, so 42.7 becomes 42.
        controlVolumeState.valueProperty()
                .addListener((observable, oldValue, newValue) -> PlatformDependentFactory.getVolumeManager().changeVolume(newValue.intValue()));

        // Drawers start 241 px off-screen. A nonzero start is needed because openness is detected
        // by translateX being 0.
        leftDrawer.setTranslateX(-241);
        rightDrawer.setTranslateX(241);
        // An event filter runs before the focused child sees the key. One Escape closes the right
        // drawer if it is open, otherwise the left one, and the key is consumed only in those
        // cases.
        drawerLayout.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                if (rightDrawer.getTranslateX() == 0) {
                    closeRightDrawer();
                    e.consume();
                } else if (leftDrawer.getTranslateX() == 0) {
                    closeLeftDrawer();
                    e.consume();
                }
            }
        });
        overlay.setOnMouseReleased(e -> {
            closeLeftDrawer();
            closeRightDrawer();
        });
        new SwipeHelper(drawerLayout, leftDrawer, rightDrawer, this);
    }

    /**
     * Texts are refreshed right away, while the slide-in animation is still running.
     */
    public void openLeftDrawer() {
        leftDrawer.setDisable(false);
        overlay.setVisible(true);
        final TranslateTransition tt = new TranslateTransition(Duration.millis(250), leftDrawer);
        tt.setToX(0);
        tt.play();
        setLeftDrawerTexts();
    }

    public void closeLeftDrawer() {
        // The drawer is disabled first so it ignores input while it slides out.
        leftDrawer.setDisable(true);
        final TranslateTransition tt = new TranslateTransition(Duration.millis(250), leftDrawer);
        // Moving by width + 1 leaves translateX nonzero, so the drawer no longer counts as open.
        tt.setToX(-leftDrawer.getWidth() - 1);
        tt.setOnFinished(e -> {
            // The overlay stays visible if either drawer is within 0.1 of 0. Example: closing the
            // left drawer while the right one sits at 0 keeps the overlay up.
            if (Math.abs(leftDrawer.getTranslateX()) > 0.1 && Math.abs(rightDrawer.getTranslateX()) > 0.1) {
                overlay.setVisible(false);
            }
        });
        tt.play();
    }

    public void openRightDrawer() {
        rightDrawer.setDisable(false);
        overlay.setVisible(true);
        final TranslateTransition tt = new TranslateTransition(Duration.millis(250), rightDrawer);
        tt.setToX(0);
        tt.play();
        setRightDrawerTexts();
    }

    public void closeRightDrawer() {
        // The right drawer is disabled before sliding so it ignores input during the animation.
        rightDrawer.setDisable(true);
        final TranslateTransition tt = new TranslateTransition(Duration.millis(250), rightDrawer);
        // Moving by width + 1 to the right leaves translateX nonzero, mirroring closeLeftDrawer.
        tt.setToX(rightDrawer.getWidth() + 1);
        tt.setOnFinished(e -> {
            if (Math.abs(leftDrawer.getTranslateX()) > 0.1 && Math.abs(rightDrawer.getTranslateX()) > 0.1) {
                overlay.setVisible(false);
            }
        });
        tt.play();
    }

    /**
     * Reads the current layout, playlist and last file name. A null value shows as an empty label,
     * and the position is appended only when a last file exists.
     */
    private void setRightDrawerTexts() {
        final ScreenLayoutWrapper screenLayout = CurrentScreenLayoutResolver.getCurrentLayoutDirect();
        final DisplayItemThread itemThread = GuiCreatorImpl.getInstance().getMainPlaylistPanel().getItemThread();
        final PlaylistWrapper playlist = itemThread.getCurrentPlaylistResolver().getCurrentPlaylist();
        String lastItem = itemThread.getLastFileName();
        if (lastItem != null) {
            lastItem = lastItem + " " + itemThread.getFormattedPosition();
        }
        controlLayoutCurrent.setText(screenLayout != null ? screenLayout.getName() : "");
        controlPlaylistCurrent.setText(playlist != null ? playlist.getName() : "");
        controlMediaCurrent.setText(lastItem != null ? lastItem : "");
        controlVolumeState.setValue(PlatformDependentFactory.getVolumeManager().getCurrentVolume());
    }

    private void setLeftDrawerTexts() {
        // The IP label is updated only while web services are enabled, and otherwise keeps its
        // previous text.
        if (UserSettings.WEB_SERVICES_ENABLED.getBoolean()) {
            final String ipAddress = NetworkInfoResolver.getInfo().getIpAddress();
            drawerIp.setText("IP: " + (ipAddress != null ? ipAddress : Localization.getString("not_connected")));
        }
        drawerDevice.setText(Localization.getString("device") + ": " + UserSettings.DEVICE_NAME.getString());
    }

    @FXML
    public void onPlayClick() {
        // The playback buttons act on the main playlist panel's item thread. Forward is an
        // interrupt, and backward is a separate call.
        GuiCreatorImpl.getInstance().getMainPlaylistPanel().getItemThread().resume();
    }

    @FXML
    public void onPauseClick() {
        GuiCreatorImpl.getInstance().getMainPlaylistPanel().getItemThread().pause();
    }

    @FXML
    public void onForwardClick() {
        GuiCreatorImpl.getInstance().getMainPlaylistPanel().getItemThread().interrupt();
    }

    @FXML
    public void onBackwardClick() {
        GuiCreatorImpl.getInstance().getMainPlaylistPanel().getItemThread().interruptAndBackward();
    }

    @FXML
    public void showChangeLayout() {
        // drawerDevice is used only to reach the window that owns the dialog.
        ScreenControlHelper.showChangeLayout(drawerDevice.getScene().getWindow());
    }

    @FXML
    public void showChangePlaylist() {
        ScreenControlHelper.showChangePlaylist(drawerDevice.getScene().getWindow());
    }

    @FXML
    public void showChangeDuration() {
        ScreenControlHelper.showChangeDuration(drawerDevice.getScene().getWindow());
    }
}
