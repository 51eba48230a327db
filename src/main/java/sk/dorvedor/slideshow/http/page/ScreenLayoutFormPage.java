/*
 * Serves the form for creating, editing and cloning a screen layout and its panels. process picks
 * the layout: it loads the one named by the layout param, or makes a new one when there is no
 * layout param or clone is set. It lets processPost save a submitted form, then fills the template
 * model with the layout, its panels as JSON, the displays and the schedules. Panel form fields are
 * named list[i].field; parsePanelItem reads them and convertPanels writes the same names back, so
 * both must change together. When cloning, clonePanelList links each new panel to the panel it
 * copies, so playlist schedules can be copied once the panels are stored.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.JsonUtils;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.gui.AbstractGuiCreator;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.layout.ScreenLayoutWrapper;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.DateUtils;
import sk.dorvedor.slideshow.utils.DisplayInfoDto;
import sk.dorvedor.slideshow.utils.Function;

public class ScreenLayoutFormPage extends AbstractTemplatePage {

	private static final Logger LOG = LoggerFactory.getLogger(ScreenLayoutFormPage.class);

	/**
	 * Cloned panel list.
	 */
	private List<Couple<PanelItem, Integer>> clonePanelList;

	public ScreenLayoutFormPage(NanoHTTPD.Method method, Map<String, String> params) {
		super(method, params);
	}

	@Override
	protected void process() {
		try {
		//Load screen layout from DB or create new
		boolean clone = params.containsKey("clone");
		if (clone) {
			clonePanelList = new ArrayList<>();
		}
		ScreenLayout screenLayout;
		if (params.containsKey("layout") && !clone) {
			screenLayout = ScreenLayoutDao.getInstance().get(Integer.parseInt(params.get("layout")));
		} else {
			screenLayout = new ScreenLayout();
		}

		//Save screen layout to DB
		if (isPost()) {
			processPost(screenLayout, clone);
		}

		//Generate page and write to model
		List<PanelItem> panels;
		// This runs after processPost, so the name shown is the saved one, including the " (copy)"
		// suffix after a clone.
		params.put("layoutName", screenLayout.getName());
		params.put("interval", Float.toString(screenLayout.getInterval()));
		if (screenLayout.getId() != null) {
			panels = PanelItemDao.getInstance().getAllForLayout(screenLayout.getId());
		} else {
			// A layout without an id gets one default main panel, so the editor never opens with
			// no panels. This covers a new layout, or a clone whose save stopped at a validation
			// error.
			panels = new ArrayList<>(1);
			PanelItem additionalPanel = new PanelItem();
			additionalPanel.setWidth(100);
			additionalPanel.setHeight(100);
			additionalPanel.setBackgroundColor("#000000");
			additionalPanel.setMainPanel(true);
			additionalPanel.setName(Localization.getString("main_panel"));
			panels.add(additionalPanel);
		}
		boolean multiDisplayAllow = UserSettings.MULTI_DISPLAY_ALLOW.getBoolean();
		List<DisplayInfoDto> allDisplays = PlatformDependentFactory.getAllDisplays();
		model.put("multiDisplayAllow", multiDisplayAllow);
		model.put("displays", allDisplays);
		model.put("screenLayout", screenLayout);
		// The template calls this once per display id, and it resolves that display's rotation
		// from the layout's stored rotation map.
		model.put("rotation", (Function<String, Integer>) displayId -> AbstractGuiCreator.getRotation(screenLayout.getRotation(), displayId));
		model.put("panels", JsonUtils.INSTANCE.toJson(convertPanels(panels)));

		//Get schedules for this layout
		if (screenLayout.getId() != null && !UserSettings.USE_SCREEN_LAYOUT_INTERVALS.getBoolean()) {
			model.put("schedules", ScreenLayoutScheduleDao.getInstance().getAllForLayout(screenLayout.getId()));
		}
		} catch (SQLException ex) {
			// This catches database failures from both loading and saving. The model entries below
			// are still added, so the page can render with the error.
			LOG.error("Can't insert panel items into DB", ex);
			addError("_ROOT_", Localization.getString("database_error"));
		}

		//Current layout ID
		ScreenLayoutWrapper currentLayout = CurrentScreenLayoutResolver.getCurrentLayout();
		model.put("currentId", currentLayout != null ? currentLayout.getId() : null);
		model.put("weekdays", DateUtils.getWeekdayNames());
		// Hour choices 0 to 23, which is 24 entries.
		model.put("hours", makeSequence(23));
		model.put("useIntervals", UserSettings.USE_SCREEN_LAYOUT_INTERVALS.getBoolean());
		model.put("daysOfWeek", new DateFormatSymbols(Localization.getLanguage().getLocale()).getShortWeekdays());
		model.put("resourceTag", BuildInfo.BUILD_DATE);
	}

	@Override
	protected String getTemplateName() {
		return "pages/screen_layout_form";
	}

	/**
	 * Order matters here. The name is checked before any write, and the layout row is saved first
	 * so its id exists for setScreenLayoutId on every panel; only then are panels parsed and
	 * stored. A missing main panel is reported after the layout row is written, so the layout
	 * fields stay saved while the panels are left as they were.
	 */
	private void processPost(ScreenLayout screenLayout, boolean clone) throws SQLException {
		//Main data
		screenLayout.setRotation(parseRotation());
		if (params.containsKey("interval")) {
			screenLayout.setInterval(Float.parseFloat(params.get("interval")));
		}
		String name = params.get("layoutName").trim();
		if (name.isEmpty()) {
			addError("layoutName", Localization.getString("name2_empty"));
			return;
		}
		screenLayout.setName(name + (clone ? " (copy)" : ""));

		//Screen layout
		if (screenLayout.getId() == null) {
			int id = ScreenLayoutDao.getInstance().create(screenLayout);
			screenLayout.setId(id);
		} else {
			ScreenLayoutDao.getInstance().update(screenLayout);
		}

		//Panel items
		List<PanelItem> panels = new ArrayList<>();
		int max = getMaxFromParams();
		// Indices can have gaps. A missing or empty name at index i skips that row.
		for (int i = 0; i <= max; i++) {
			String panelName = params.get("list[" + i + "].name");
			if (panelName != null && !panelName.isEmpty()) {
				panels.add(parsePanelItem(screenLayout, i, panelName, clone));
			}
		}
		if (!hasMainPanel(panels)) {
			addError("layoutName", Localization.getString("main_panel_empty"));
			return;
		}
		PanelItemDao.getInstance().updateAll(screenLayout.getId(), panels);

		//Clone playlist schedules
		if (clone) {
			// Each new panel's id is read only after updateAll has stored the panels. Schedules
			// are then copied from the source panel id to that new id.
			for (Couple<PanelItem, Integer> entry : clonePanelList) {
				PlaylistScheduleDao.getInstance().copyBetweenPanels(entry.getSecond().longValue(), entry.getFirst().getId().longValue());
			}
		} else {
			//Activate updated screen layout
			ScreenLayoutWrapper currentLayout = CurrentScreenLayoutResolver.getCurrentLayoutDirect();
			// The layout is reloaded only when the edited one is the layout currently shown.
			if (currentLayout != null && currentLayout.getId() != null && currentLayout.getId().equals(screenLayout.getId())) {
				CurrentScreenLayoutResolver.reloadCurrentLayout();
			}
		}

		//Success message
		if (clone) {
			resultMessage = Localization.getString("screen_layout_clone_success");
		} else {
			resultMessage = Localization.getString("screen_layout_save_success");
		}
	}

	private PanelItem parsePanelItem(ScreenLayout screenLayout, int i, String panelName, boolean clone) {
		PanelItem panel = new PanelItem();
		// An empty id marks a panel added in the editor. When cloning, a non-empty id is not set
		// on the panel, so the panel is stored as new; the old id goes into clonePanelList
		// instead.
		String idValue = params.get("list[" + i + "].id");
		if (!"".equals(idValue)) {
			if (clone) {
				clonePanelList.add(new Couple<>(panel, Integer.parseInt(idValue)));
			} else {
				panel.setId(Integer.parseInt(idValue));
			}
		}
		panel.setName(panelName);
		panel.setX(Float.parseFloat(params.get("list[" + i + "].left")));
		panel.setY(Float.parseFloat(params.get("list[" + i + "].top")));
		panel.setWidth(Float.parseFloat(params.get("list[" + i + "].width")));
		panel.setHeight(Float.parseFloat(params.get("list[" + i + "].height")));
		panel.setBackgroundColor(params.get("list[" + i + "].backgroundColor"));
		panel.setScreenLayoutId(screenLayout.getId());
		panel.setMainPanel(Boolean.parseBoolean(params.get("list[" + i + "].main")));
		panel.setDisplayOrder(Integer.parseInt(params.get("list[" + i + "].displayOrder")));

		String displayId = params.get("list[" + i + "].displayId");
		if (displayId != null && !displayId.isEmpty()) {
			panel.setDisplayId(displayId);
		}

		// Animation type and length have their own fields, and when absent they fall back to NONE
		// and 0. Their enum entries have no code, so the loop below skips them.
		String animationTypeValue = params.get("list[" + i + "].properties[\"ANIMATION_TYPE\"]");
		panel.setAnimationType(animationTypeValue != null ? TransitionType.valueOf(animationTypeValue) : TransitionType.NONE);
		String animationLengthValue = params.get("list[" + i + "].properties[\"ANIMATION_LENGTH\"]");
		panel.setAnimationLength(animationLengthValue != null ? Integer.parseInt(animationLengthValue) : 0);

		for (ScreenLayoutPanelProperty key : ScreenLayoutPanelProperty.values()) {
			if (key.getCode() == null) {
				continue;
			}
			// Form keys use the enum name, e.g. list[2].properties["STROKE_WIDTH"], but the value
			// is stored under its code, strokeWidth.
			String value = params.get("list[" + i + "].properties[\"" + key.name() + "\"]");
			if (value != null) {
				panel.getProperties().put(key.getCode(), value);
			}
		}
		return panel;
	}

	/**
	 * Key list[12].name has 13 chars, so substring(5, 7) drops the 5-char prefix list[ and the
	 * 6-char suffix ].name, giving 12. The count starts at 0, so a form with no panels still
	 * checks index 0.
	 */
	private int getMaxFromParams() {
		int max = 0;
		for (String key : params.keySet()) {
			if (key.endsWith(".name")) {
				max = Math.max(max, Integer.parseInt(key.substring(5, key.length() - 6)));
			}
		}
		return max;
	}

	private List<Integer> makeSequence(int end) {
		List<Integer> ret = new ArrayList<>(end + 1);
		for (int i = 0; i <= end; i++) {
			ret.add(i);
		}
		return ret;
	}

	private List<Map<String, Object>> convertPanels(List<PanelItem> panels) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (PanelItem panel : panels) {
			Map<String, Object> dto = new HashMap<>();
			// New panels get an empty id, which matches the empty id that parsePanelItem treats as
			// new.
			dto.put("id", panel.getId() != null ? panel.getId() : "");
			dto.put("name", panel.getName());
			dto.put("width", panel.getWidth());
			dto.put("height", panel.getHeight());
			dto.put("left", panel.getX());
			dto.put("top", panel.getY());
			dto.put("backgroundColor", panel.getBackgroundColor());
			dto.put("main", panel.isMainPanel());
			dto.put("displayId", panel.getDisplayId() != null ? panel.getDisplayId() : "");

			Map<String, Object> properties = new HashMap<>();
			properties.put(ScreenLayoutPanelProperty.ANIMATION_TYPE.name(), panel.getAnimationType() != null ? panel.getAnimationType().name() : TransitionType.NONE.name());
			properties.put(ScreenLayoutPanelProperty.ANIMATION_LENGTH.name(), panel.getAnimationLength());
			// Reverses parsePanelItem: stored codes are matched case-insensitively back to enum
			// names, so the editor sees the same keys it posts. Codes with no matching entry are
			// dropped.
			for (Map.Entry<String, String> entry : panel.getProperties().entrySet()) {
				for (ScreenLayoutPanelProperty property : ScreenLayoutPanelProperty.values()) {
					if (property.getCode() == null) {
						continue;
					}
					if (property.getCode().equalsIgnoreCase(entry.getKey())) {
						properties.put(property.name(), entry.getValue());
						break;
					}
				}
			}
			dto.put("properties", properties);
			result.add(dto);
		}
		return result;
	}

	private boolean hasMainPanel(List<PanelItem> panels) {
		for (PanelItem panelItem : panels) {
			if (panelItem.isMainPanel()) {
				return true;
			}
		}
		return false;
	}

	private Map<String, Integer> parseRotation() {
		Map<String, Integer> result = new HashMap<>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getKey().startsWith("rotation-")) {
				// Each rotation-<displayId> param becomes one entry, e.g. rotation-0=90 gives 0 ->
				// 90. The 9 is the length of rotation-.
				result.put(entry.getKey().substring(9), Integer.parseInt(entry.getValue()));
			}
		}
		return result;
	}

	/**
	 * Panel style properties the form may post. A null code marks a property kept in its own
	 * PanelItem field rather than in the properties map.
	 */
	private enum ScreenLayoutPanelProperty {

		ANIMATION_TYPE(null),
		ANIMATION_LENGTH(null),
		STROKE_WIDTH("strokeWidth"),
		STROKE_COLOR("strokeColor"),
		RADIUS_TOP_LEFT("radiusTopLeft"),
		RADIUS_TOP_RIGHT("radiusTopRight"),
		RADIUS_BOTTOM_RIGHT("radiusBottomRight"),
		RADIUS_BOTTOM_LEFT("radiusBottomLeft"),
		GRADIENT_TYPE("gradType"),
		GRADIENT_ORIENTATION("gradOrient"),
		GRADIENT_RADIUS("gradRadius"),
		GRADIENT_COLOR_2("color2");

		private final String code;

		ScreenLayoutPanelProperty(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}

	}
}
