/*
 * Edits the full list of layout schedules through one form. processPost turns a POST into
 * ScreenLayoutSchedule objects, one per row index, and hands them all to updateAll in one call.
 * After that, layouts and schedules are read back so the page shows what was saved. The model also
 * carries a warning when a power-off layout is scheduled but screen power cannot be controlled.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.database.entity.ScreenLayoutSchedule;
import sk.dorvedor.slideshow.hardware.HardwareFacadeHolder;
import sk.dorvedor.slideshow.hardware.ScreenPowerEditFacade;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;

public class ScreenLayoutSchedulePage extends AbstractTemplatePage {

	public ScreenLayoutSchedulePage(NanoHTTPD.Method method, Map<String, String> params) {
		super(method, params);
	}

	@Override
	protected void process() {
		try {
			if (isPost()){
				processPost();
			}

			//Load data from DB
			List<ScreenLayout> layouts = ScreenLayoutDao.getInstance().getAll();
			List<ScreenLayoutSchedule> schedules = ScreenLayoutScheduleDao.getInstance().getAll();

			//Add data to model
			boolean hasPowerOff = schedules.stream().anyMatch((s)->layouts.stream().anyMatch((l)->l.getId().longValue() == s.getScreenLayoutId() && l.isPowerOff()));
			// Power control needs both the keep-service-running setting and an edit-capable
			// hardware facade; if either is missing, the warning is shown.
			boolean screenPowerUnavailable = !UserSettings.KEEP_SERVICE_RUNNING.getBoolean() || !(HardwareFacadeHolder.getInstance() instanceof ScreenPowerEditFacade);
			model.put("daysOfWeek", new DateFormatSymbols(Localization.getLanguage().getLocale()).getShortWeekdays());
			model.put("layouts", layouts);
			model.put("schedules", schedules);
			model.put("powerOffWarning", hasPowerOff && screenPowerUnavailable);
		} catch (SQLException ex) {
			LOG.error("Can't process data for screen layout schedules from DB", ex);
			addError("_ROOT_", Localization.getString("database_error"));
		}
	}

	private void processPost() throws SQLException {
		int max = getMaxFromParams();
		List<ScreenLayoutSchedule> schedules = new ArrayList<>();

		//Parse schedules from params
		for (int i=0;i<=max;i++){
			String screenLayoutId = params.get("screenLayoutId"+i);
			if (screenLayoutId != null){
				schedules.add(parseSchedule(i, screenLayoutId));
			}
		}

		//Save to DB
		ScreenLayoutScheduleDao.getInstance().updateAll(schedules);
		resultMessage = Localization.getString("screen_layout_schedule_save_success");
	}

	private ScreenLayoutSchedule parseSchedule(int i, String screenLayoutId) {
		ScreenLayoutSchedule schedule = new ScreenLayoutSchedule();
		schedule.setScreenLayoutId(Long.parseLong(screenLayoutId));
		schedule.setTimeFrom(LocalTime.parse(params.get("timeFrom"+i)));
		schedule.setTimeTo(LocalTime.parse(params.get("timeTo"+i)));
		String dateFrom = params.get("dateFrom"+i);
		// An empty date field leaves that date bound unset.
		if (dateFrom != null && !dateFrom.isEmpty()){
			schedule.setDateFrom(LocalDate.parse(dateFrom));
		}
		String dateTo = params.get("dateTo"+i);
		if (dateTo != null && !dateTo.isEmpty()){
			schedule.setDateTo(LocalDate.parse(dateTo));
		}
		// Only the exact string true sets a weekday, so an absent checkbox leaves it false.
		schedule.setMonday("true".equals(params.get("monday"+i)));
		schedule.setTuesday("true".equals(params.get("tuesday"+i)));
		schedule.setWednesday("true".equals(params.get("wednesday"+i)));
		schedule.setThursday("true".equals(params.get("thursday"+i)));
		schedule.setFriday("true".equals(params.get("friday"+i)));
		schedule.setSaturday("true".equals(params.get("saturday"+i)));
		schedule.setSunday("true".equals(params.get("sunday"+i)));
		schedule.setPriority(Integer.parseInt(params.get("priority"+i)));
		schedule.setRecurrenceInterval(Integer.parseInt(params.get("recurrenceInterval"+i)));
		schedule.setIndexInMonth(Integer.parseInt(params.get("indexInMonth"+i)));
		String id = params.get("id"+i);
		// A row with no id param is left without an id.
		if (id != null){
			schedule.setId(Long.parseLong(id));
		}
		return schedule;
	}

	private int getMaxFromParams(){
		// Starts at -1, so with no schedule params the parse loop runs zero times.
		int max = -1;
		for (String param : params.keySet()){
			if (param.startsWith("screenLayoutId")){
				max = Math.max(max, Integer.parseInt(param.substring("screenLayoutId".length())));
			}
		}
		return max;
	}

	@Override
	protected String getTemplateName() {
		return "pages/screen_layout_schedule";
	}
}
