/*
 * Asks the user to confirm deleting the most recently shown content file, then deletes it from the
 * content directory. If there is no last item, nothing happens. A "Nothing" item or a missing file
 * only shows a failure toast.
 */
package sk.dorvedor.slideshow.userinput;

import java.io.File;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.MainApp;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.item.ItemCounter;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Helper class to run some key actions
 */
public class FxActionHelper {

    private static final Logger LOG = LoggerFactory.getLogger(FxActionHelper.class);

    /**
     * Shows dialog and deletes last seen file
     */
    public static void deleteLastFile() {
        String fileName = ItemCounter.getLastItem();
        if (fileName == null) {
            return;
        }
        File file = new File(FileConstants.CONTENT_PATH + fileName);
        // "Nothing" is treated as a marker for "no real file", and neither that value nor a
        // missing file opens a dialog.
        if (fileName.equals("Nothing") || !file.exists()) {
            PlatformDependentFactory.showToast(Localization.getString("delete_file_unsuccess"), true);
            return;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        // Owning the dialog by the main stage keeps it tied to the application window.
        alert.initOwner(MainApp.getStage());
        alert.setTitle(Localization.getString("delete_file"));
        alert.setHeaderText(null);
        alert.setContentText(Localization.getString("delete_file_confirm") + " " + fileName + "?");
        ButtonType yes = new ButtonType(Localization.getString("yes"), ButtonBar.ButtonData.YES);
        ButtonType no = new ButtonType(Localization.getString("no"), ButtonBar.ButtonData.NO);
        // Replaces the default buttons with localized Yes and No. Only the Yes instance deletes,
        // so closing the dialog or choosing No leaves the file in place.
        alert.getButtonTypes().setAll(yes, no);
        // showAndWait blocks until the dialog closes, and an empty result does nothing.
        alert.showAndWait().ifPresent(result -> {
            if (result == yes) {
                if (file.delete()) {
                    PlatformDependentFactory.showToast(Localization.getString("delete_file_success"), true);
                    // The main item thread is interrupted only after a successful delete, so
                    // playback is disturbed only when the file is actually gone.
                    PlatformDependentFactory.getMainItemThread().interrupt();
                } else {
                    LOG.warn("Can't delete file '{}'", fileName);
                    PlatformDependentFactory.showToast(Localization.getString("delete_file_unsuccess"), false);
                }
            }
        });
    }
}
