/*
 * Renders the list of screen layouts as HTML and handles activating a layout. process first
 * switches the current layout when activate is given and the user's role allows it. It then loads
 * the ids of scheduled layouts into scheduledLayoutIds. writePage reads that set for the power-off
 * warning and to decide which rows may be deleted. Admins also get links to add, schedule and edit
 * layouts.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.hardware.HardwareFacadeHolder;
import sk.dorvedor.slideshow.hardware.ScreenPowerEditFacade;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.layout.ScreenLayoutWrapper;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;

public class ScreenLayoutPage extends AbstractFormPage {

	private final AccessUser user;
	/**
	 * Set by process; stays null if the schedule query fails.
	 */
	private Set<Integer> scheduledLayoutIds;

	public ScreenLayoutPage(AccessUser user, Map<String, String> params) {
		super(NanoHTTPD.Method.GET, params);
		this.user = user;
	}

	@Override
	protected String getPageHeader() {
		return Localization.getString("screen_layouts");
	}

	@Override
	protected void writePage(StringBuilder builder) {
		try {
		List<ScreenLayout> screenLayouts = ScreenLayoutDao.getInstance().getAllWithoutPowerOff();
		boolean useIntervals = UserSettings.USE_SCREEN_LAYOUT_INTERVALS.getBoolean();

		//Warning for Power Off layout on unsuitable hardware
		if (scheduledLayoutIds.contains(ScreenLayoutDao.getInstance().getPowerOffLayoutId()) && !(HardwareFacadeHolder.getInstance() instanceof ScreenPowerEditFacade)) {
			builder.append("<div><div class='warningBubble'>").append(Localization.getString("screen_power_off_not_available")).append("</div></div>");
		}

		//Write help panel
		builder.append("<i>").append(Localization.getString("screen_layout_help")).append("</i><br><br>");

		//Write menu links
		if (user.isAdmin()){
			builder.append("<a class='button' href='/screen_layout/edit'>").append(Localization.getString("screen_layout_add_new")).append("</a>");
			// The schedule page is offered only when layouts switch by schedule rather than by
			// interval.
			if (!useIntervals){
				builder.append("<a class='button' href='/screen_layout/schedule'>").append(Localization.getString("screen_layout_schedule")).append("</a>");
			}
			builder.append("<a class='button' href='/screen_layout/sample'>").append(Localization.getString("sample_screen_layout")).append("</a>");
			builder.append("<a class='button' href='/screen_layout/screensaver'>").append(Localization.getString("screensaver")).append("</a>");
		}

		//Write table of screen layouts
		ScreenLayoutWrapper currentLayout = CurrentScreenLayoutResolver.getCurrentLayout();
		Integer currentId = currentLayout != null ? currentLayout.getId() : null;
		builder.append("<table class='styledTable'><thead><tr><th>").append(Localization.getString("name2"));
		if (useIntervals){
			builder.append("</th><th>").append(Localization.getString("layout_interval"));
		}
		// Admins get two more header cells, matching the edit and delete cells written for each
		// row.
		builder.append("</th><th></th>").append(user.isAdmin() ? "<th></th><th></th>" : "").append("</thead>");
		for (ScreenLayout screenLayout : screenLayouts) {
			builder.append("<tr><td>").append(escapeHTML(screenLayout.getName()));
			if (useIntervals){
				builder.append("</td><td>");
				// A zero or negative interval prints a dash.
				if (screenLayout.getInterval() > 0){
					builder.append(screenLayout.getInterval()).append(" min");
				}else{
					builder.append("-");
				}
			}
			builder.append("</td><td>");
			if (screenLayout.getId().equals(currentId)){
				builder.append(Localization.getString("active"));
			}
			if (user.isNotUser()) {
				// The link comes back to this page with the activate param handled in process. On
				// the active layout the same link is labelled refresh.
				builder.append(" <a class='link' href='/screen_layout?activate=").append(screenLayout.getId()).append("'>")
						.append(Localization.getString(screenLayout.getId().equals(currentId) ? "refresh" : "activate")).append("</a>");
			}
			if (user.isAdmin()) {
				builder.append("</td><td><a class='link' href='/screen_layout/edit?layout=").append(screenLayout.getId()).append("'>").append(Localization.getString("edit_screen_layout")).append("</a></td><td>");
				// Delete is offered only for layouts that no schedule uses and that are not
				// currently active.
				if (!scheduledLayoutIds.contains(screenLayout.getId()) && !screenLayout.getId().equals(currentId)){
					builder.append("<a href='/screen_layout/delete?screen_layout=").append(screenLayout.getId()).append("' class='deleteX' title='").append(Localization.getString("delete")).append("'>X</a>");
				}
			}
			builder.append("</td></tr>");
		}
		builder.append("</table>");
		} catch (SQLException ex) {
			LOG.error("Can't show screen layout page", ex);
			builder.append("<div class='errorBubble'>").append(Localization.getString("database_error")).append("</div>");
		}
	}

	@Override
	protected void process() {
		//Set current screen layout
		if (params.containsKey("activate") && user.isNotUser()){
			// Only roles for which isNotUser holds may switch layouts; others pass through with no
			// effect.
			int id = Integer.parseInt(params.get("activate"));
			CurrentScreenLayoutResolver.setScreenLayout(id);
		}

		//Load schedules
		try {
			scheduledLayoutIds = ScreenLayoutScheduleDao.getInstance().getAllLayouts();
		} catch (SQLException ex) {
			LOG.error("Error while accessing the database", ex);
			addError("_ROOT_", Localization.getString("database_error"));
		}
	}

}
