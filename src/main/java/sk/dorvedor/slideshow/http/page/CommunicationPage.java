/*
 * Manages communication with other devices. A POST does exactly one thing. The flags allow, scan
 * and restart are checked in that order and the first one set to "true" wins. If none is set, a
 * command named by action is sent to the devices chosen in the repeatable deviceMid parameter.
 * process then fills the model with CommunicationService state, the numbered playlists and the
 * chosen device ids. allParms provides every value of deviceMid for sendCommand.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.util.Base64;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.communication.CommunicationService;
import sk.dorvedor.slideshow.config.BackupService;
import sk.dorvedor.slideshow.config.ConfigurationException;
import sk.dorvedor.slideshow.database.dao.AbstractDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.http.Authenticator;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.MapConstructor;

public class CommunicationPage extends AbstractTemplatePage {

    public static final String DEFAULT_COMMUNICATION_CODE = "DEFAULT_GROUP_CODE";

    /**
     * Request parameters with all their values. Its deviceMid list is passed to sendCommand and,
     * for the two synchronize actions, changed in place.
     */
    private final Map<String, List<String>> allParms;

    public CommunicationPage(NanoHTTPD.Method method, Map<String, String> params, Map<String, List<String>> allParms) {
        super(method, params);
        this.allParms = allParms;
    }

    @Override
    protected void process() {
        if (isPost()) {
            processPost();
        }

        model.put("serverCode", CommunicationService.getCode());
        model.put("devices", CommunicationService.getDevices());
        model.put("now", System.currentTimeMillis());
        model.put("trackerEnabled", UserSettings.COMMUNICATION_TRACKER_ENABLED.getBoolean());
        model.put("trackerActive", CommunicationService.isPublicTrackerEnabled());
        model.put("externalIp", CommunicationService.getExternalIp());
        model.put("upnpActive", CommunicationService.isUpnpActive());
        model.put("upnpRouterIp", CommunicationService.getUpnpRouterIp());
        model.put("running", CommunicationService.isRunning());
        try {
            // A database failure here is only logged. The page still renders, just without the
            // numberedPlaylists entry.
            model.put("numberedPlaylists", PlaylistDao.getInstance().getAllWithNumber());
        } catch (Exception ex) {
            LOG.error("Can't get playlists from DB", ex);
        }
        // A missing deviceMid becomes an empty list, so the template always gets a list.
        List<String> deviceMids = allParms.get("deviceMid");
        if (deviceMids == null) {
            deviceMids = Collections.emptyList();
        }
        model.put("deviceMids", deviceMids);
    }

    private void processPost() {
        // Each flag handler returns right away, so a request with any flag set to "true" never
        // runs action.
        if ("true".equals(params.get("allow"))) {
            processAllow();
            return;
        } else if ("true".equals(params.get("scan"))) {
            processScan();
            return;
        } else if ("true".equals(params.get("restart"))) {
            processRestart();
            return;
        }

        String action = params.get("action");
        if (action != null) {
            processAction(action);
        }
    }

    private void processAction(String action) {
        // Stays false for an unknown action, so an error is reported.
        boolean success = false;
        switch (action) {
            case "beep":
            case "reload":
            case "screencheck":
            case "next":
            case "resume":
            case "pause":
                // These device commands take no extra parameters.
                success = CommunicationService.sendCommand(allParms.get("deviceMid"),
                        action, Collections.emptyMap());
                break;
            case "playlist/set":
                Map<String, String> parameters = new HashMap<>();
                // The single params string is split into key/value pairs by stringToProperties
                // before being sent.
                AbstractDao.stringToProperties(params.get("params"), parameters);
                success = CommunicationService.sendCommand(allParms.get("deviceMid"),
                        "playlist/set", parameters);
                break;
            case "synchronizeFiles":
                //Hack aby nechodil synchronize sam sebe
                if (allParms.get("deviceMid") == null) {
                    break;
                }
                allParms.get("deviceMid").remove(CommunicationService.getMyPeer().getMidAsString());
                // The chosen devices receive a webdav URL carrying the system user's credentials,
                // this device's IP and its HTTP port, along with target "/" and clearFolder
                // "true".
                StringBuilder urlBuilder = new StringBuilder("webdav://http://")
                        .append("__SYSTEM_USER__")
                        .append(":")
                        .append(Authenticator.getSystemUserPassword())
                        .append("@")
                        .append(PlatformDependentFactory.getNetworkInfo().getIpAddress())
                        .append(HttpServer.getActualHttpPort())
                        .append("/webdav");
                success = CommunicationService.sendCommand(allParms.get("deviceMid"),
                        "synchronize", MapConstructor.create("url", urlBuilder.toString(),
                                "target", "/", "clearFolder", "true"));
                break;
            case "synchronizeConfig":
                //Hack aby nechodil synchronize sam sebe
                if (allParms.get("deviceMid") == null) {
                    break;
                }
                allParms.get("deviceMid").remove(CommunicationService.getMyPeer().getMidAsString());
                byte[] data;
                try {
                    // The exported configuration bytes are Base64-encoded and sent as the data
                    // parameter. An export failure is logged and reported as unsuccessful.
                    data = BackupService.exportToXmlExceptName();
                    success = CommunicationService.sendCommand(allParms.get("deviceMid"),
                            "configuration/import", MapConstructor.create("data", new String(Base64.encodeBase64(data))));
                } catch (ConfigurationException ex) {
                    LOG.error("Can't export configuration", ex);
                }
                break;
        }
        if (success) {
            resultMessage = Localization.getString("command_send_success");
        } else {
            addError("_ROOT_", Localization.getString("command_send_unsuccessful"));
        }
    }

    private void processAllow() {
        UserSettings.COMMUNICATION_SERVER_CODE.setValue(params.get("communication_server_code"));
        // The tracker counts as enabled only when the checkbox value is exactly "on". If saving
        // fails, a RuntimeException is thrown before communication is restarted.
        UserSettings.COMMUNICATION_TRACKER_ENABLED.setValue("on".equals(params.get("communication_tracker_enabled")));
        try {
            UserSettings.save(); //Ulozime kvoli restartu komunikacie
        } catch (IOException ex) {
            throw new RuntimeException("Can't save settings", ex);
        }
        CommunicationService.start();
        try {
            // Waits two seconds before the page is rendered. If interrupted, it restores the
            // thread's interrupt flag and continues.
            Thread.sleep(2000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private void processScan() {
        // The two-second wait runs only after the intro message was sent successfully.
        if (CommunicationService.sendIntroMessage()) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            resultMessage = Localization.getString("command_send_success");
        } else {
            addError("_ROOT_", Localization.getString("command_send_unsuccessful"));
        }
    }

    private void processRestart() {
        CommunicationService.start();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        resultMessage = "Communication with other devices has been restarted";
    }

    @Override
    protected String getTemplateName() {
        return "pages/communication";
    }

}
