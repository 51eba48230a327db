/*
 * Builds and manages the JavaFX panels shown on each display, following the current screen layout.
 * createGui registers a display pane, rotates the screen, creates one PlaylistPanel per PanelItem
 * and starts each panel's item thread on the JavaFX thread. Each panel is kept paired with its
 * item, so later lookups, fullscreen switching, mirroring, muting and reloads can work on every
 * display at once. reload and stop halt all item threads before the panes are cleared. A single
 * shared instance is reached through getInstance.
 */
package sk.dorvedor.slideshow.gui;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.gui.pane.PercentagePane;
import sk.dorvedor.slideshow.gui.pane.ResizablePane;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.layout.ScreenLayoutWrapper;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.DisplayInfoDto;
import sk.dorvedor.slideshow.utils.DisplayUtils;
import sk.dorvedor.slideshow.utils.Shell;

public class GuiCreatorImpl extends AbstractGuiCreator<PlaylistPanel> {

    private static final Logger LOG = LoggerFactory.getLogger(GuiCreatorImpl.class);
    /**
     * Created eagerly when the class loads, so every getInstance call returns this same object.
     */
    private static final GuiCreatorImpl INSTANCE = new GuiCreatorImpl();

    /**
     * Each entry pairs a panel with the PanelItem it was built from; the item keeps the original
     * position, which setFullscreen restores from.
     */
    private final List<Couple<PlaylistPanel, PanelItem>> panels = Collections.synchronizedList(new ArrayList<>());
    /**
     * Display panes seen by createGui; reload rebuilds the GUI for each of them, and
     * getLayoutCount reports their number.
     */
    private final Set<PercentagePane> layouts = Collections.synchronizedSet(new HashSet<>());

    public static GuiCreatorImpl getInstance() {
        return INSTANCE;
    }

    public void createGui(PercentagePane layout) {
        // The pane is registered before the power check, so a later reload still rebuilds it even
        // when it is left empty now.
        layouts.add(layout);
        ScreenLayoutWrapper screenLayout = CurrentScreenLayoutResolver.getCurrentLayout();
        if(screenLayout == null || screenLayout.isPowerOff()) {
            //Don't display anything for this screen, NO POWER
            return;
        }
        int rotation = getRotation(screenLayout.getRotation(), layout.getDisplayId());
        setRotation(rotation, layout.getDisplayId());
        // Main-display status is passed along, so the main display may receive a different set of
        // panels.
        List<PanelItem> panelItems = getPanelItems(screenLayout.getId(), layout.getDisplayId(), layout.isMainDisplay());
        List<Couple<PlaylistPanel, PanelItem>> tempPanels = new ArrayList<>();
        for (PanelItem item : panelItems) {
            // Only the even entries 0, 2, 4 and 6 of this array are used below, one per corner.
            float[] cornerRadii = getCornerRadii(item.getProperties());
            int strokeWidth = getStrokeWidth(item.getProperties().get("strokeWidth"));
            String strokeColor = item.getProperties().get("strokeColor");
            PlaylistPanel panel = PlaylistPanel.initialize(item, item.isMainPanel(), cornerRadii, strokeWidth, strokeColor, rotation, layout.getDisplayId());
            // When several items are marked main, the last one built becomes the inherited
            // mainPlaylistPanel.
            if (panel.isMainPanel()) {
                mainPlaylistPanel = panel;
            }
            tempPanels.add(new Couple<>(panel, item));
            ResizablePane pane = panel.getPane();
            pane.setPosition(item.getX(), item.getY(), item.getWidth(), item.getHeight());
            // The fill is inset by half the stroke width, so a stroke of 5 leaves 2.5 px around
            // the background.
            pane.setBackground(new Background(new BackgroundFill(Color.web(item.getBackgroundColor()),
                    new CornerRadii(cornerRadii[0], cornerRadii[2], cornerRadii[4], cornerRadii[6], false),
                    new Insets(strokeWidth / 2.0f))));
            layout.getChildren().add(pane);
        }
        //Start threads on JavaFX thread
        Platform.runLater(() -> {
            for (Couple<PlaylistPanel, PanelItem> couple : tempPanels) {
                couple.getFirst().getItemThread().start();
            }
        });
        // The panels are published as one batch, so lookups never see a partly built display.
        panels.addAll(tempPanels);
    }

    public Map<String, ResolutionRotation> getResolution() {
        Map<String, ResolutionRotation> result = new HashMap<>();
        for (PercentagePane layout : layouts) {
            // Layout size is in logical pixels; multiplying by the window's output scale gives
            // physical pixels, e.g. 1536 × 1.25 = 1920. The scene and window must exist by this
            // time, and rotation is always reported as 0.
            int width = (int) (layout.getWidth() * layout.getScene().getWindow().getOutputScaleX());
            int height = (int) (layout.getHeight() * layout.getScene().getWindow().getOutputScaleY());
            result.put(layout.getDisplayId(), new ResolutionRotation(width, height, 0));
        }
        return result;
    }

    @Override
    public PlaylistPanel getMainPlaylistPanel() {
        return mainPlaylistPanel;
    }

    @Override
    public Map<String, String> getPanels() {
        Map<String, String> result = new HashMap<>();
        // Lookups go over a copy taken under the list's lock: a layout reload changes the list
        // on the JavaFX thread meanwhile.
        for (Couple<PlaylistPanel, PanelItem> panel : new ArrayList<>(panels)) {
            result.put(Integer.toString(panel.getSecond().getId()), panel.getSecond().getName());
        }
        return result;
    }

    @Override
    public PlaylistPanel getPlaylistPanelByName(String panelName) {
        for (Couple<PlaylistPanel, PanelItem> panel : new ArrayList<>(panels)) {
            if (panel.getSecond().getName().equals(panelName)) {
                return panel.getFirst();
            }
        }
        return null;
    }

    @Override
    public PlaylistPanel getPlaylistPanelById(int id) {
        for (Couple<PlaylistPanel, PanelItem> panel : new ArrayList<>(panels)) {
            // Returns the first panel whose item id matches, or null when there is none.
            if (Objects.equals(panel.getSecond().getId(), id)) {
                return panel.getFirst();
            }
        }
        return null;
    }

    @Override
    public List<Couple<PanelItem, ItemThread>> getAllDisplayItemThreads() {
        List<Couple<PanelItem, ItemThread>> result = new ArrayList<>();
        for (Couple<PlaylistPanel, PanelItem> panel : new ArrayList<>(panels)) {
            result.add(new Couple<>(panel.getSecond(), panel.getFirst().getItemThread()));
        }
        return result;
    }

    /**
     * Synchronized so two reloads cannot interleave their stop, clear and rebuild steps.
     */
    @Override
    public synchronized void reload() {
        // Every panel is asked to stop before any join, so the threads wind down together rather
        // than one after another.
        for (Couple<PlaylistPanel, PanelItem> couple : panels) {
            couple.getFirst().stop();
        }
        for (Couple<PlaylistPanel, PanelItem> couple : panels) {
            couple.getFirst().join();
        }
        layouts.forEach(layout -> layout.getChildren().clear());
        panels.clear();
        for (PercentagePane layout : layouts) {
            // The rebuilt panes sit at their item positions, so fullscreen is reset to match.
            createGui(layout);
            fullscreen = false;
        }
    }

    public void stop() {
        for (Couple<PlaylistPanel, PanelItem> couple : panels) {
            couple.getFirst().stop();
        }
        for (Couple<PlaylistPanel, PanelItem> couple : panels) {
            couple.getFirst().join();
        }
        layouts.forEach(layout -> layout.getChildren().clear());
        panels.clear();
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
        // Repeated calls with the same value do nothing, so panes are not moved again.
        if (fullscreen == this.fullscreen) {
            return;
        }
        LOG.debug("Setting fullscreen to {}", fullscreen);
        this.fullscreen = fullscreen;
        if (fullscreen) {
            // Every non-main panel is collapsed to zero size and its item thread is interrupted,
            // leaving only the main panel playing. mainPlaylistPanel must be non-null here.
            for (Couple<PlaylistPanel, PanelItem> couple : panels) {
                if (!couple.getFirst().isMainPanel()) {
                    ResizablePane pane = couple.getFirst().getPane();
                    pane.setPosition(0, 0, 0, 0);
                    pane.requestLayout();
                    couple.getFirst().getItemThread().interrupt();
                }
            }
            // Positions are percentages, so 0, 0, 100, 100 covers the whole display.
            mainPlaylistPanel.getPane().setPosition(0, 0, 100, 100);
            mainPlaylistPanel.getPane().requestLayout();
        } else {
            // Positions come back from the stored PanelItem, so mirroring done by changeLayout is
            // dropped on leaving fullscreen.
            for (Couple<PlaylistPanel, PanelItem> couple : panels) {
                PanelItem item = couple.getSecond();
                ResizablePane pane = couple.getFirst().getPane();
                pane.setPosition(item.getX(), item.getY(), item.getWidth(), item.getHeight());
                pane.requestLayout();
            }
            checkRotateLayout();
        }
    }

    @Override
    public void changeLayout(boolean invertHorizontal, boolean invertVertical) {
        // Mirroring is skipped in fullscreen and when there is at most one panel.
        if (fullscreen || panels.size() <= 1) {
            return;
        }
        for (Couple<PlaylistPanel, PanelItem> couple : panels) {
            ResizablePane pane = couple.getFirst().getPane();
            if (invertHorizontal) {
                // Mirrors the pane across the centre: x = 10 and width = 30 gives 100 − 10 − 30 =
                // 60, so the span 10–40 becomes 60–90.
                pane.setXPercentage(100 - pane.getXPercentage() - pane.getWidthPercentage());
            }
            if (invertVertical) {
                pane.setYPercentage(100 - pane.getYPercentage() - pane.getHeightPercentage());
            }
            pane.requestLayout();
        }
    }

    @Override
    public int getLayoutCount() {
        return layouts.size();
    }

    @Override
    public void showScreenCheck(String text) {
        DisplayItemThread mainItemThread = PlatformDependentFactory.getMainItemThread();
        // toMap throws IllegalStateException if two displays report the same id.
        Map<String, DisplayInfoDto> allDisplays = DisplayUtils.getAllDisplays().stream()
                .collect(Collectors.toMap(DisplayInfoDto::getId, Function.identity()));
        List<WebView> webViews = new ArrayList<>();
        // The whole check runs as a task on the main item thread, so the 20-second sleep does not
        // block the JavaFX thread.
        mainItemThread.addToRun(() -> {
            Platform.runLater(() -> {
                for (PercentagePane layout : layouts) {
                    // Create WebView
                    WebView webView = new WebView();
                    layout.getChildren().add(webView);
                    // If a layout's display id is missing from allDisplays, getScreenCheckHtml
                    // receives null.
                    webView.getEngine().loadContent(getScreenCheckHtml(allDisplays.get(layout.getDisplayId()), text), "text/html");
                    webViews.add(webView);
                }
            });

            //Wait 20 seconds
            try {
                mainItemThread.sleep(20000);
            } finally {
                // Both runLater tasks run in order on the JavaFX thread, so the removal sees every
                // WebView the first task added. The finally block removes the views even when the
                // sleep ends early.
                Platform.runLater(() -> {
                    for (WebView webView : webViews) {
                        ((PercentagePane) webView.getParent()).getChildren().remove(webView);
                    }
                });
            }
        });
    }

    @Override
    public void mute() {
        Platform.runLater(() -> {
            for (Couple<PlaylistPanel, PanelItem> couple : panels) {
                couple.getFirst().mute();
            }
        });
    }

    @Override
    public void unMute() {
        Platform.runLater(() -> {
            for (Couple<PlaylistPanel, PanelItem> couple : panels) {
                couple.getFirst().unMute();
            }
        });
    }

    /**
     * Calls powershell.exe to rotate screen
     *
     * @param rotation  Angle, 0, 90,180,270
     * @param displayId ID of screen, eg. DISPLAY1
     */
    private void setRotation(int rotation, String displayId) {
        // "0" maps to index 0, and "DISPLAY2" maps to 2 − 1 = 1; any other text after removing
        // "DISPLAY" throws NumberFormatException.
        int display = displayId.equals("0") ? 0 : Integer.parseInt(displayId.replace("DISPLAY", "")) - 1;
        try {
            // Runs the display-orientation.ps1 script from the installation directory with the
            // display index and angle as arguments.
            Shell.Response response = Shell.processWithOutput("powershell.exe -NonInteractive -ExecutionPolicy Bypass -InputFormat None -NoProfile -File " +
                    '\"' + new File(FileConstants.INSTALLATION_PATH, "etc/display-orientation.ps1").getAbsolutePath() + "\" " + display + " " + rotation);
            LOG.trace("Screen rotation set response={}", response);
        } catch (IOException ex) {
            LOG.error("Can't set screen rotation", ex);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see that it was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }

}
