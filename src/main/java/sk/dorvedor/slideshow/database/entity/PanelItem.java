/*
 * Describes one zone of a screen layout: where it sits and how large it is in percent of the
 * screen, its background, the transition used between contents, the drawing order and the display
 * it appears on. It is a plain mutable holder whose fields are changed freely through setters. The
 * id is null and the drawing order is 0 until they are set. Extra drawing details go into the
 * string property map.
 */
package sk.dorvedor.slideshow.database.entity;

import java.util.HashMap;
import java.util.Map;

import sk.dorvedor.slideshow.enums.TransitionType;

/**
 * Panel (zone) of a screen layout. Position and size are in percent of the screen.
 */
public class PanelItem {

    /**
     * DB ID.
     */
    private Integer id;

    /**
     * ID of the screen layout the panel belongs to.
     */
    private int screenLayoutId;

    /**
     * Name.
     */
    private String name;

    /**
     * Background color, e.g. #000000ff.
     */
    private String backgroundColor;

    /**
     * Left edge in percent.
     */
    private float x;

    /**
     * Top edge in percent.
     */
    private float y;

    /**
     * Width in percent.
     */
    private float width;

    /**
     * Height in percent.
     */
    private float height;

    /**
     * Main panel of the layout.
     */
    private boolean mainPanel;

    /**
     * Transition between contents.
     */
    private TransitionType animationType;

    /**
     * Length of the transition in milliseconds.
     */
    private int animationLength;

    /**
     * Order of drawing, lower first.
     */
    private int displayOrder;

    /**
     * ID of the display the panel is shown on, null for the main display.
     */
    private String displayId;

    /**
     * Other properties (corner radii, stroke, ...). Never null unless set so.
     */
    private Map<String, String> properties = new HashMap<>();

    /**
     * Empty constructor.
     */
    public PanelItem() {
    }

    /**
     * Constructor with the main data and without DB id.
     *
     * @param screenLayoutId  screen layout id
     * @param name            name
     * @param backgroundColor background color
     * @param x               left edge in percent
     * @param y               top edge in percent
     * @param width           width in percent
     * @param height          height in percent
     * @param mainPanel       main panel
     * @param animationType   transition type
     * @param animationLength transition length
     * @param displayId       display id, null for the main display
     */
    public PanelItem(final int screenLayoutId, final String name, final String backgroundColor, final float x,
            final float y, final float width, final float height, final boolean mainPanel,
            final TransitionType animationType, final int animationLength, final String displayId) {
        // displayOrder and properties are not constructor parameters, so a panel built here has
        // order 0, an empty property map and a null id until setId is called.
        this.screenLayoutId = screenLayoutId;
        this.name = name;
        this.backgroundColor = backgroundColor;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.mainPanel = mainPanel;
        this.animationType = animationType;
        this.animationLength = animationLength;
        this.displayId = displayId;
    }

    /**
     * The id is a nullable Integer, so null can mean not assigned, while screenLayoutId is a
     * primitive int that defaults to 0.
     */
    public Integer getId() {
        return id;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public int getScreenLayoutId() {
        return screenLayoutId;
    }

    public void setScreenLayoutId(final int screenLayoutId) {
        this.screenLayoutId = screenLayoutId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(final String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public float getX() {
        return x;
    }

    /**
     * Positions are stored without any range check. Example: x 25 with width 50 spans from 25 % to
     * 75 % of the screen width.
     */
    public void setX(final float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(final float y) {
        this.y = y;
    }

    public float getWidth() {
        return width;
    }

    /**
     * Width and height are percentages of the whole screen, not of any other panel. A width of 100
     * with x 0 covers the full width.
     */
    public void setWidth(final float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(final float height) {
        this.height = height;
    }

    public boolean isMainPanel() {
        return mainPanel;
    }

    /**
     * Setting the flag here does not clear it on other panels, so nothing in this class keeps a
     * layout down to a single main panel.
     */
    public void setMainPanel(final boolean mainPanel) {
        this.mainPanel = mainPanel;
    }

    public TransitionType getAnimationType() {
        return animationType;
    }

    public void setAnimationType(final TransitionType animationType) {
        this.animationType = animationType;
    }

    public int getAnimationLength() {
        return animationLength;
    }

    /**
     * The length is in milliseconds and is stored as given; no lower or upper bound is applied.
     */
    public void setAnimationLength(final int animationLength) {
        this.animationLength = animationLength;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    /**
     * Panels with the same order value get no tie-break from this class, so their relative drawing
     * order is not fixed here.
     */
    public void setDisplayOrder(final int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public String getDisplayId() {
        return displayId;
    }

    public void setDisplayId(final String displayId) {
        this.displayId = displayId;
    }

    /**
     * Returns the live map, so changing it changes the panel; after setProperties(null) it returns
     * null.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(final Map<String, String> properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        // The background color, transition, drawing order and properties are left out of the text.
        return "PanelItem{"
                + "id=" + id
                + ", screenLayoutId=" + screenLayoutId
                + ", name='" + name + '\''
                + ", x=" + x
                + ", y=" + y
                + ", width=" + width
                + ", height=" + height
                + ", mainPanel=" + mainPanel
                + ", displayId=" + displayId
                + '}';
    }

}
