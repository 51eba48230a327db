/*
 * Shows and changes screen power and brightness through the hardware facade. A POST applies the
 * posted values before the model is filled, so the values read back already include the change.
 * Reading and editing are separate capabilities: values are shown only for a read-capable facade,
 * and editing is enabled only for an edit-capable one.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

import sk.dorvedor.slideshow.hardware.HardwareFacade;
import sk.dorvedor.slideshow.hardware.HardwareFacadeHolder;
import sk.dorvedor.slideshow.hardware.ScreenPowerEditFacade;
import sk.dorvedor.slideshow.hardware.ScreenPowerReadFacade;
import sk.dorvedor.slideshow.settings.UserSettings;

public class ScreenPowerPage extends AbstractTemplatePage {

	public ScreenPowerPage(NanoHTTPD.Method method, Map<String, String> params) {
		super(method, params);
	}

	@Override
	protected void process() {
		HardwareFacade hardwareFacade = HardwareFacadeHolder.getInstance();

		if (isPost()){
			if (params.containsKey("screenPower")){
				((ScreenPowerEditFacade)hardwareFacade).setScreenPower(Boolean.parseBoolean(params.get("screenPower")));
			}
			if (params.containsKey("screenBrightness")){
				((ScreenPowerEditFacade)hardwareFacade).setScreenBrightness(Integer.parseInt(params.get("screenBrightness")));
			}
		}

		if (hardwareFacade instanceof ScreenPowerReadFacade){
			model.put("screenPower", ((ScreenPowerReadFacade)hardwareFacade).getScreenPower());
			model.put("screenBrightness", ((ScreenPowerReadFacade)hardwareFacade).getScreenBrightness());
			model.put("canEdit", hardwareFacade instanceof ScreenPowerEditFacade);
			model.put("canRead", true);
			// Warns when the screen can be switched but the keep-service-running setting is off.
			model.put("keepServiceRunningWarning", !UserSettings.KEEP_SERVICE_RUNNING.getBoolean() && hardwareFacade instanceof ScreenPowerEditFacade);
		}else{
			model.put("canRead", false);
		}
	}

	@Override
	protected String getTemplateName() {
		return "pages/screen_power";
	}
}
