/*
 * Pairs the device with a cloud server and reports its state. A POST with action start, cancel or
 * show calls CloudPairingService or ActionHelper and, except for a failed start, redirects back to
 * /cloud. The model is then filled with the service's pending pairing, status and just-paired
 * flag, plus MQTT address and connection state. getStatusJson returns the status together with an
 * instance id.
 */
package sk.dorvedor.slideshow.http.page;

import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import sk.dorvedor.slideshow.cloud.CloudPairingService;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.mqtt.MqttService;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.userinput.ActionHelper;

/**
 * Stranka pre parovanie zariadenia s cloudovym serverom.
 */
public class CloudPairingPage extends AbstractTemplatePage {

    private static final int QR_CODE_SIZE = 300;
    /**
     * A random value fixed when the class is loaded, so it differs in each run of the application.
     * It is sent both in the page model and in the JSON status.
     */
    private static final String INSTANCE_ID = UUID.randomUUID().toString();

    public CloudPairingPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected void process() {
        if (isPost()) {
            String action = params.get("action");
            if ("start".equals(action)) {
                try {
                    // If start fails, no redirect is set, so the page renders directly with the
                    // error and the submitted serverUrl.
                    CloudPairingService.start(params.get("serverUrl"));
                    redirectTo = "/cloud";
                } catch (IOException ex) {
                    LOG.warn("Can't start cloud pairing: {}", ex.toString());
                    addError("_ROOT_", Localization.getString("cloud_pairing_error") + ": " + ex.getMessage());
                }
            } else if ("cancel".equals(action)) {
                CloudPairingService.cancel();
                redirectTo = "/cloud";
            } else if ("show".equals(action)) {
                ActionHelper.showCloudPairing();
                redirectTo = "/cloud";
            }
        }

        // A non-empty submitted serverUrl takes precedence, so a failed start keeps what was
        // typed. A missing or empty value falls back to the service's stored URL.
        model.put("serverUrl", StringUtils.isEmpty(params.get("serverUrl")) ? CloudPairingService.getServerUrl() : params.get("serverUrl"));

        CloudPairingService.PendingPairing pairing = CloudPairingService.getPending();
        // Pairing details are added only while a pairing is pending. The expiration is a
        // millisecond timestamp, formatted with a medium date and short time in the UI language.
        if (pairing != null) {
            model.put("pairing", pairing);
            model.put("qrCode", pairing.getQrCode(QR_CODE_SIZE));
            model.put("expiration", DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.SHORT, Localization.getLanguage().getLocale())
                    .format(new Date(pairing.getExpiration())));
        }

        model.put("status", CloudPairingService.getStatus().name());
        model.put("justPaired", CloudPairingService.isJustPaired());
        model.put("instanceId", INSTANCE_ID);

        // MQTT status
        model.put("mqttServer", UserSettings.MQTT_SERVER_ADDRESS.getString());
        // Counts as connected only when MqttService reports exactly "CONNECTED".
        model.put("mqttConnected", "CONNECTED".equals(MqttService.getState()));
    }

    /**
     * Vrati stav cloud pairingu ako JSON.
     */
    public static String getStatusJson() {
        JsonObject json = new JsonObject();
        json.addProperty("state", CloudPairingService.getStatus().name());
        json.addProperty("instanceId", INSTANCE_ID);
        return json.toString();
    }

    @Override
    protected String getTemplateName() {
        return "pages/cloud_pairing";
    }
}
