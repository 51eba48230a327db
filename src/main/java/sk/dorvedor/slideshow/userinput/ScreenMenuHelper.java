/*
 * Builds the menu drawer of the player window and carries out each menu action. init turns each
 * MenuItem constant into a button with a localized label and an icon, leaving out the cloud entry
 * once the device is paired, and every button routes to onClick. The pairing start, report sending
 * and file copying run in a JavaFX Task on a new thread while an undecorated modal progress stage
 * is shown. The Task callbacks on the FX thread close that stage and report the outcome in an
 * alert. The pairing code dialog does not block, and it polls the pairing status every two seconds
 * until it closes.
 */
package sk.dorvedor.slideshow.userinput;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.MainApp;
import sk.dorvedor.slideshow.MainService;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.SampleImageHelper;
import sk.dorvedor.slideshow.cloud.CloudPairingService;
import sk.dorvedor.slideshow.gui.GuiCreatorImpl;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.http.page.ReporterFormPage;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Helper for menu actions
 */
public class ScreenMenuHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ScreenMenuHelper.class);

    /**
     * Init right drawer with menu items
     *
     * @param drawerList list of items
     */
    public static void init(VBox drawerList) {
        // Read once while the menu is built, so the cloud button's presence reflects the pairing
        // state at that moment. Each label key is the constant name in lowercase using Locale.US,
        // e.g. ADD_SAMPLE_IMAGES becomes "add_sample_images".
        boolean paired = CloudPairingService.isPaired();
        //Create buttons for every MenuItem
        drawerList.getChildren().addAll(Arrays.stream(MenuItem.values())
                .filter(menuItem -> !paired || menuItem != MenuItem.CONNECT_TO_CLOUD)
                .map(menuItem -> {
            //Load icon from resources
            ImageView imageView = new ImageView(
                    new Image(ScreenMenuHelper.class.getClassLoader().getResourceAsStream("icons/" + menuItem.iconName + ".png")));
            //Prepare label of item - from localization
            Label label = new Label(Localization.getString(menuItem.name().toLowerCase(Locale.US)));
            label.setStyle("-fx-font-size: 16px;");

            Region spacer = new Region();
            // The spacer grows to fill the free width (set just below), which keeps the label at
            // the left and pushes the icon to the right edge.
            HBox content = new HBox(10, label, spacer, imageView);
            content.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(spacer, Priority.ALWAYS);

            Button button = new Button();
            button.setGraphic(content);
            button.setOnAction(e -> onClick(menuItem));
            // Lets each button stretch to the drawer's width so all entries line up.
            button.setMaxWidth(Double.MAX_VALUE);

            return button;
        }).toList());
    }

    /**
     * Handle click on menu items
     *
     * @param item clicked item
     */
    private static void onClick(MenuItem item) {
        // Each MenuItem constant has its own arm here.
        switch (item) {
            case MEDIA_CONTROL -> MainApp.getMainController().openRightDrawer();
            case DEVICE_INFORMATION -> ActionHelper.showInfo();
            case ADVANCED_SETTINGS -> {
                // Opens the system browser on the local web interface address built from the
                // current HTTP port; an IOException is only logged.
                try {
                    //Open in default browser the url
                    Desktop.getDesktop().browse(URI.create("http://127.0.0.1" + HttpServer.getActualHttpPort()));
                } catch (IOException ex) {
                    LOG.error("Can't open the web interface", ex);
                }
            }
            case CONNECT_TO_CLOUD -> showCloudPairing();
            case CONTROL_PANEL -> {
                try {
                    // Starts the Windows Control Panel executable; a launch failure is only
                    // logged.
                    new ProcessBuilder("control.exe").start();
                } catch (IOException ex) {
                    LOG.error("Can't open Control panel", ex);
                }
            }
            case ADD_SAMPLE_IMAGES -> {
                // A null result means success; any other value is error text shown in the toast.
                String errorMessage = SampleImageHelper.addSampleImages("");
                // The main item thread is interrupted whether or not adding the images succeeded.
                PlatformDependentFactory.getMainItemThread().interrupt();
                //Report result
                if (errorMessage != null) {
                    PlatformDependentFactory.showToast(Localization.getString("sample_images_error") + ": " + errorMessage,
                            true);
                } else {
                    PlatformDependentFactory.showToast(Localization.getString("sample_images_success"), false);
                }
            }
            case ADD_FILE_FROM_STORAGE -> {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle(Localization.getString("add_file_from_storage"));
                // One filter holds a "*.x" pattern for each extension x in
                // FileConstants.ALL_EXTENSIONS.
                fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("All supported files",
                        FileConstants.ALL_EXTENSIONS.stream().map(x -> "*." + x).toList()));

                List<File> files = fileChooser.showOpenMultipleDialog(MainApp.getStage());
                // showOpenMultipleDialog returns null when the chooser is cancelled, so nothing is
                // copied then.
                if (files != null) {
                    copyFiles(files);
                }
            }
            case HELP -> ActionHelper.showHelp();
            case REPORTER -> showReporter();
            // Shuts down in order: close the stages, stop the GUI creator, stop the main service,
            // then end the JVM with exit code 0.
            case EXIT -> {
                MainApp.closeStages();
                GuiCreatorImpl.getInstance().stop();
                MainService.getInstance().stop();
                System.exit(0);
            }
        }
    }

    /**
     * Asks for a message and an email and sends them only after the input passes the check on the
     * send button.
     */
    private static void showReporter() {
        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(MainApp.getStage());
        dialog.setTitle(Localization.getString("reporter"));
        ButtonType sendButtonType = new ButtonType(Localization.getString("send"), ButtonBar.ButtonData.OK_DONE);
        ButtonType backButtonType = new ButtonType(Localization.getString("back"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(sendButtonType, backButtonType);

        TextArea messageText = new TextArea();
        messageText.setPromptText(Localization.getString("reporter_message"));
        messageText.setPrefRowCount(5);
        TextField emailText = new TextField();
        emailText.setPromptText(Localization.getString("reporter_email"));

        VBox content = new VBox(10);
        content.setPadding(new Insets(15, 15, 5, 15));
        content.getChildren().addAll(messageText, emailText);

        dialog.setHeaderText(Localization.getString("reporter_help_screen"));
        dialog.getDialogPane().setContent(content);

        Button sendButton = (Button) dialog.getDialogPane().lookupButton(sendButtonType);
        // An event filter runs before the dialog's own button handling, so consuming the event
        // keeps the dialog open while the warning is shown.
        sendButton.addEventFilter(ActionEvent.ACTION, event -> {
            String email = emailText.getText();
            String message = messageText.getText();
            if (!email.contains("@") || email.length() < 6 || message.length() < 10) {
                if ("SlideShow".equals("SlideShow")) {
                    event.consume();
                    Alert alert = new Alert(Alert.AlertType.WARNING, Localization.getString("report_fill_data"), ButtonType.OK);
                    alert.initOwner(dialog.getDialogPane().getScene().getWindow());
                    alert.showAndWait();
                    return;
                }
            }
            // The dialog closes before sending starts, so only the progress stage from sendReport
            // stays on screen.
            dialog.close();
            sendReport(email, message);
        });

        dialog.showAndWait();
    }

    /**
     * Reopens the code dialog if a pairing is already pending; otherwise it asks for the server
     * URL, filled in with the current one.
     */
    private static void showCloudPairing() {
        CloudPairingService.PendingPairing pending = CloudPairingService.getPending();
        if (pending != null) {
            //Pairing already pending
            showCloudPairingCode(pending);
            return;
        }

        Dialog<String> dialog = new Dialog<>();
        dialog.initOwner(MainApp.getStage());
        dialog.setTitle(Localization.getString("connect_to_cloud"));
        ButtonType startButtonType = new ButtonType(Localization.getString("cloud_pairing_start"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType(Localization.getString("cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(startButtonType, cancelButtonType);

        Label helpLabel = new Label(Localization.getString("cloud_pairing_help"));
        helpLabel.setWrapText(true);
        helpLabel.setMaxWidth(450);
        TextField serverUrlText = new TextField(CloudPairingService.getServerUrl());
        serverUrlText.setPromptText(Localization.getString("cloud_server_url"));

        VBox content = new VBox(10, helpLabel, new Label(Localization.getString("cloud_server_url") + ":"), serverUrlText);
        content.setPadding(new Insets(15, 15, 5, 15));
        dialog.getDialogPane().setContent(content);

        // The result is the URL text only for the start button; cancelling or closing gives null,
        // and ifPresent then skips startCloudPairing.
        dialog.setResultConverter(buttonType -> buttonType == startButtonType ? serverUrlText.getText() : null);
        dialog.showAndWait().ifPresent(ScreenMenuHelper::startCloudPairing);
    }

    /**
     * Runs CloudPairingService.start off the FX thread. Success shows the code dialog, and failure
     * logs the error and shows its message in a warning.
     */
    private static void startCloudPairing(String serverUrl) {
        Stage progressStage = prepareProgressStage("cloud_pairing_start");
        Task<CloudPairingService.PendingPairing> task = new Task<>() {
            @Override
            protected CloudPairingService.PendingPairing call() throws Exception {
                return CloudPairingService.start(serverUrl);
            }
        };
        // The progress stage appears only once the task enters its running state, and each outcome
        // callback closes it first.
        task.setOnRunning(e -> progressStage.show());
        task.setOnSucceeded(e -> {
            progressStage.close();
            showCloudPairingCode(task.getValue());
        });
        task.setOnFailed(e -> {
            progressStage.close();
            LOG.warn("Can't start cloud pairing: {}", task.getException().toString());
            Alert alert = new Alert(Alert.AlertType.WARNING,
                    Localization.getString("cloud_pairing_error") + ": " + task.getException().getMessage(),
                    ButtonType.OK);
            alert.initOwner(MainApp.getStage());
            alert.showAndWait();
        });
        new Thread(task).start();
    }

    /**
     * Shows the pairing code, the server URL, the expiry time and an optional QR image without
     * blocking, and closes itself once the pairing status leaves PENDING.
     */
    private static void showCloudPairingCode(CloudPairingService.PendingPairing pairing) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(MainApp.getStage());
        dialog.setTitle(Localization.getString("connect_to_cloud"));
        ButtonType cancelPairingButtonType = new ButtonType(Localization.getString("cloud_pairing_cancel"), ButtonBar.ButtonData.OTHER);
        ButtonType closeButtonType = new ButtonType(Localization.getString("back"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(cancelPairingButtonType, closeButtonType);

        VBox content = new VBox(8);
        content.setAlignment(Pos.CENTER);
        content.setPadding(new Insets(15));

        // When present, the QR value is text whose part after the first comma is decoded from
        // Base64 into PNG bytes; with no comma, indexOf gives -1, so the whole string is decoded.
        String qrCode = pairing.getQrCode(300);
        if (qrCode != null) {
            byte[] png = Base64.getDecoder().decode(qrCode.substring(qrCode.indexOf(',') + 1));
            content.getChildren().add(new ImageView(new Image(new ByteArrayInputStream(png))));
        }

        Label scanLabel = new Label(Localization.getString("cloud_pairing_scan"));
        scanLabel.setWrapText(true);
        scanLabel.setMaxWidth(400);

        // Shows the server URL with "/player/pairing" added to it.
        Label urlLabel = new Label(pairing.getServerUrl() + "/player/pairing");
        urlLabel.setStyle("-fx-font-weight: bold;");

        Label codeLabel = new Label(pairing.getCode());
        codeLabel.setStyle("-fx-font-size: 36px; -fx-font-weight: bold; -fx-font-family: monospace;");

        // The expiration is read as epoch milliseconds and formatted as a medium date and a short
        // time in the locale of the current UI language.
        String expiration = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Localization.getLanguage().getLocale())
                .format(new Date(pairing.getExpiration()));
        Label expirationLabel = new Label(Localization.getString("cloud_pairing_valid_until") + ": " + expiration);

        Label waitingLabel = new Label(Localization.getString("cloud_pairing_waiting"));

        content.getChildren().addAll(scanLabel, urlLabel, codeLabel, expirationLabel, waitingLabel);
        dialog.getDialogPane().setContent(content);

        //Close automatically when paired, expired or states changes
        Timeline statusCheck = new Timeline(new KeyFrame(Duration.seconds(2), e -> {
            // Runs every two seconds on the FX thread. PAIRED closes the dialog with a success
            // toast, EXPIRED closes it with an error toast, and any other status except PENDING
            // closes it without a toast.
            CloudPairingService.Status status = CloudPairingService.getStatus();
            if (status == CloudPairingService.Status.PAIRED) {
                dialog.close();
                PlatformDependentFactory.showToast(Localization.getString("cloud_pairing_success"), false);
            } else if (status == CloudPairingService.Status.EXPIRED) {
                dialog.close();
                PlatformDependentFactory.showToast(Localization.getString("cloud_pairing_expired"), true);
            } else if (status != CloudPairingService.Status.PENDING) {
                dialog.close();
            }
        }));
        statusCheck.setCycleCount(Animation.INDEFINITE);
        // Stopping the timeline when the dialog hides ends polling however the dialog closed: by a
        // button, by a status change or by the window itself.
        dialog.setOnHidden(e -> statusCheck.stop());

        // Only the cancel button calls CloudPairingService.cancel; the back button just closes the
        // dialog.
        dialog.setResultConverter(buttonType -> {
            if (buttonType == cancelPairingButtonType) {
                CloudPairingService.cancel();
            }
            return buttonType;
        });

        statusCheck.play();
        // show() returns at once rather than waiting; the timeline is already playing, so the
        // first status check comes two seconds later.
        dialog.show();
    }

    /**
     * Show progress box in new window and send report
     *
     * @param email   user email
     * @param message user message
     */
    private static void sendReport(String email, String message) {
        //Prepare stage with no chrome ProgressIndicator
        Stage progressStage = prepareProgressStage("sending_please_wait");

        //Send report in thread
        Task<Boolean> task = new Task<>() {
            @Override
            protected Boolean call() {
                // The Boolean from ReporterFormPage.sendReport picks whether the success or the
                // failure alert is shown.
                return ReporterFormPage.sendReport(email, message);
            }
        };
        task.setOnRunning(e -> progressStage.show());
        task.setOnSucceeded(e -> {
            closeProgressStage(progressStage, task, Localization.getString("report_sent"),
                    Localization.getString("cant_send_report"));
        });
        new Thread(task).start();
    }

    /**
     * Show progress box in new window and copy files to content directory
     *
     * @param files files to copy
     */
    private static void copyFiles(List<File> files) {
        //Prepare stage with no chrome ProgressIndicator
        Stage progressStage = prepareProgressStage("file_copy_started");
        // Carries the exception from the worker thread to the success callback on the FX thread,
        // since call() catches it and returns false instead of failing the task.
        MutableObject<Exception> exceptionHolder = new MutableObject<>();

        Task<Boolean> task = new Task<>() {
            @Override
            protected Boolean call() {
                try {
                    // Each file is copied into CONTENT_PATH under its own name, replacing a file
                    // of the same name. The first failure ends the loop, and files copied before
                    // it stay in place.
                    Path targetDir = new File(FileConstants.CONTENT_PATH).toPath();
                    for (File source : files) {
                        Files.copy(source.toPath(), targetDir.resolve(source.getName()),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                    return true;
                } catch (Exception ex) {
                    LOG.warn("Can't copy files from {}", files, ex);
                    exceptionHolder.setValue(ex);
                    return false;
                }
            }
        };
        task.setOnRunning(e -> progressStage.show());
        task.setOnSucceeded(e -> {
            // The success text fills the localized template with the number of selected files; the
            // failure text adds the captured exception's message, or nothing if none was stored.
            closeProgressStage(progressStage, task,
                    String.format(Localization.getString("file_copy_finished"), files.size(), 0),
                    Localization.getString("file_cant_copy") + ": "
                            + (exceptionHolder.getValue() != null ? exceptionHolder.getValue().getLocalizedMessage() : ""));
        });
        new Thread(task).start();
    }

    /**
     * Prepare undecorated modal stage with progress indicator
     */
    private static Stage prepareProgressStage(String title) {
        // The stage is application-modal and undecorated, so it blocks input to the app until a
        // task callback closes it. Its title comes from the given localization key.
        Stage progressStage = new Stage();
        progressStage.initOwner(MainApp.getStage());
        progressStage.initModality(Modality.APPLICATION_MODAL);
        progressStage.initStyle(StageStyle.UNDECORATED);
        progressStage.setResizable(false);

        ProgressIndicator indicator = new ProgressIndicator();
        StackPane root = new StackPane(indicator);
        root.setPadding(new Insets(50));
        root.setStyle("-fx-background-color: rgba(0,0,0,0.6);");

        progressStage.setScene(new Scene(root));
        progressStage.setTitle(Localization.getString(title));
        progressStage.getIcons().add(new Image(ScreenMenuHelper.class.getClassLoader().getResourceAsStream("brand/logo.png")));

        return progressStage;
    }

    /**
     * Close progress stage and show result to user
     *
     * @param progressStage progress box
     * @param task          task
     * @param textSuccess   success text
     * @param textFail      error text
     */
    private static void closeProgressStage(Stage progressStage, Task<Boolean> task, String textSuccess, String textFail) {
        progressStage.close();
        // getValue() is unboxed here and picks either the information alert with the success text
        // or the warning with the failure text.
        if (task.getValue()) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, textSuccess, ButtonType.OK);
            alert.initOwner(MainApp.getStage());
            alert.showAndWait();
        } else {
            Alert alert = new Alert(Alert.AlertType.WARNING, textFail, ButtonType.OK);
            alert.initOwner(MainApp.getStage());
            alert.showAndWait();
        }
    }

    public enum MenuItem {
        MEDIA_CONTROL("icon_play_circle"), DEVICE_INFORMATION("icon_info_circle"),
        ADVANCED_SETTINGS("icon_settings_b"), CONNECT_TO_CLOUD("icon_cloud"),
        CONTROL_PANEL("icon_computer"), ADD_SAMPLE_IMAGES("icon_add_circle"),
        ADD_FILE_FROM_STORAGE("icon_file_copy"), HELP("icon_help"),
        REPORTER("icon_bug_report"), EXIT("icon_exit");

        private final String iconName;

        MenuItem(String iconName) {
            this.iconName = iconName;
        }
    }

}
