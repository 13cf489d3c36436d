/*
 * Draws a map overlay with a status strip along its bottom edge and, while recording is on and the
 * DTCPV flag is set, a two-row statistics table at its top. A toggle button opens a popup menu of
 * track actions. paintOverlay reads shared GameEngine state on every frame: the GPS fix (copied
 * into the reused flightData), the map center, the session track and the recorder series. onAction
 * sends each menu item to a confirm dialog whose onConfirm stops, replays, clears, resets or
 * saves. isLargeLayout drives both whether the table is drawn and the height that getRowSpan
 * reports.
 */
package app.flight;

import app.map.Series;
import app.ui.Font;
import app.ui.Graphics;
import app.ui.Image;
import util.Format;
import util.Point;
import util.CoordinateFormat;
import util.TimeFormat;
import terrain.AltitudeLookup;
import render.TextRenderer;
import track.Track;
import app.session.Session;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import location.FlightData;
import ui.widget.Button2;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.ListPanel;
import ui.widget.PanelView;
import ui.dialog.Dialogs;
import ui.prompt.DialogListener;

public class FlightInfoPanel extends PanelView {
    public Font font;
    public int rowHeight;
    final int colorDark = 4210943;
    final int colorLight = 11513855;
    final int baseIndex = 0;
    final int keyRow4 = 996;
    final int keyRow5 = 997;
    final int keyRow0 = 776;
    final int keyRow3 = 994;
    final int keyRow2 = 731;
    final int keyRow1 = 998;
    int separatorColor = 10066176;
    /**
     * Raw integer map-center coordinates from the last frame, so latitude and longitude are only
     * recomputed when the center moves.
     */
    int lastRawLat = 0;
    int lastRawLon = 0;
    float latitude = 0.0F;
    float longitude = 0.0F;
    /**
     * Reused on every frame: fillFix overwrites its fields while the GPS is open, and the strip
     * reads them afterwards.
     */
    FlightData flightData = new FlightData();
    boolean showCoordinates;
    int columnWidth;
    int bottomOffset;
    boolean pendingRefresh = false;
    Button2 toggleButton = null;
    Image stopIcon = null;
    Image startIcon = null;
    Button3 diagnosticsItem = null;
    Button3 logItem = null;
    Button3 replayItem = null;
    Button3 stopItem = null;
    Button3 resetItem = null;
    boolean tcpvEnabled;

    public FlightInfoPanel(boolean enabled) {
        super("");
        // A missing DCAM setting defaults to 1, so coordinates are shown.
        showCoordinates = GameEngine.getIntSetting("DCAM", 1) == 1;
        font = GameEngine.fontSecondaryAlt;
        // Worked example: a tertiary font 20 pixels high gives rowHeight 30 and bottomOffset 45.
        // bottomOffset is also the vertical pitch between the two table rows.
        rowHeight = GameEngine.fontTertiary.getHeight() * 3 / 2;
        columnWidth = GameEngine.lineSpacing / 3;
        bottomOffset = 3 * rowHeight / 2;
        // A missing DTCPV setting defaults to 1, so the table layout is on.
        tcpvEnabled = GameEngine.getIntSetting("DTCPV", 1) == 1;
        // The panel itself takes no focus; the toggle button is made the focusable selected view
        // in its place.
        dockSelectable = false;
        acceptsFocus = false;
        diagnosticsItem = new Button3(GameEngine.getString(683));
        logItem = new Button3(GameEngine.getString(690));
        replayItem = new Button3(GameEngine.getString(685));
        stopItem = new Button3(GameEngine.getString(684));
        resetItem = new Button3(GameEngine.getString(599));

        // Both icons are scaled to a rowHeight-by-rowHeight square so either can replace the other
        // on the same button.
        Image stopImg = GameEngine.loadImage("/res/images/buttons/stop.png");
        stopIcon = Format.scaleImage(stopImg, rowHeight, rowHeight);
        Image startImg = GameEngine.loadImage("/res/images/buttons/start.png");
        startIcon = Format.scaleImage(startImg, rowHeight, rowHeight);
        toggleButton = createButton(stopIcon, 5);
        toggleButton.setFocusable(true);
        setSelectedView(toggleButton, false);
        // All five menu items report to this panel, so their clicks arrive in onAction.
        diagnosticsItem.setListener(this);
        logItem.setListener(this);
        replayItem.setListener(this);
        stopItem.setListener(this);
        resetItem.setListener(this);
    }

    /**
     * On confirm, stops recording, starts GPS replay and switches the toggle icon to the start
     * image. On cancel, it only shows the audio host's message.
     */
    void confirmReplay() {
        Dialogs.show(GameEngine.getString(43), GameEngine.getString(1600), 0, 5000, new DialogListener() {
            @Override
            public void onCancel() {
                GameEngine.showMessage(GameEngine.audioHost.getMessage());
            }

            @Override
            public void onConfirm() {
                GameEngine.getTrackManager().stopRecording();
                GameEngine.getGpsManager().startReplay();
                toggleButton.setIcon(startIcon);
            }

            @Override
            public void onDismiss() {
            }
        }, GameEngine.getString(423));
    }

    /**
     * Puts the stop icon back and stops recording without asking, unlike the other menu actions.
     */
    void setStopMode() {
        toggleButton.setIcon(stopIcon);
        GameEngine.getTrackManager().stopRecording();
    }

    public void setTcpvEnabled(boolean enabled) {
        tcpvEnabled = enabled;
    }

    /**
     * Resets the map only after the user confirms.
     */
    void confirmReset() {
        Dialogs.show(GameEngine.getString(43), GameEngine.getString(1654), 0, 5000, new DialogListener() {
            @Override
            public void onCancel() {
                GameEngine.showMessage(GameEngine.audioHost.getMessage());
            }

            @Override
            public void onConfirm() {
                GameEngine.getMap().reset();
            }

            @Override
            public void onDismiss() {
            }
        }, GameEngine.getString(423));
    }

    /**
     * Clears the map view's log only after the user confirms.
     */
    void confirmClear() {
        Dialogs.show(GameEngine.getString(43), GameEngine.getString(1601), 0, 5000, new DialogListener() {
            @Override
            public void onCancel() {
                GameEngine.showMessage(GameEngine.audioHost.getMessage());
            }

            @Override
            public void onConfirm() {
                GameEngine.mapView.clearLog();
            }

            @Override
            public void onDismiss() {
            }
        }, GameEngine.getString(423));
    }

    @Override
    public void paintOverlay(Graphics g) {
        // Nothing is drawn while hidden, or while the panel is dock-selectable and the engine is
        // idle.
        if (!isVisibleFlag()) return;
        if (dockSelectable && GameEngine.isIdle()) return;

        // restore runs after the catch block, so the graphics state is restored even when drawing
        // throws.
        g.save();
        try {
            g.setFont(font);
            int fontHeight = font.getHeight();
            int panelHeight = rowHeight;
            boolean idle = GameEngine.isIdle();
            boolean daytime = GameEngine.Toggle.isZero();

            // background opacity setting (0..10) scaled to an alpha value
            int opacity = idle
                    ? GameEngine.getIntSetting("MCPAI", 0)
                    : GameEngine.getIntSetting("MCPA", 5);
            // Scales the 0..10 setting to an alpha byte, at most 255. For example, a setting of 5
            // gives 5 * 256 / 10 = 128.
            opacity = Math.min(opacity * 256 / 10, 255);
            // Builds an ARGB fill color: white when Toggle is zero, otherwise black, with the
            // scaled alpha on top. For example, opacity 128 with Toggle zero gives 0x80FFFFFF.
            // Zero opacity gives 0, and no background is filled.
            int opaqueColor = opacity > 0
                    ? ((daytime ? 16777215 : 0) | opacity << 24)
                    : 0;

            boolean large = isLargeLayout();
            if (large) {
                int colWidth = columnWidth / 2;
                String[] locales = GameEngine.locales;

                if (opacity != 0) {
                    g.setColor(opaqueColor);
                    // When the map is not tracking, row 0 of the table is empty, so the fill
                    // starts one row pitch (bottomOffset) down and leaves that band clear.
                    if (!GameEngine.getMap().isTracking()) {
                        g.fillRect(bounds.x, bounds.y + bottomOffset, bounds.width, bounds.height - bottomOffset);
                    } else {
                        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                    }
                }

                int valueColor = GameEngine.Toggle.isZero()
                        ? 13656160
                        : -1073677670;
                int labelColor = GameEngine.Toggle.isZero()
                        ? 2105376
                        : 16777215;
                int selectedColor = GameEngine.Toggle.isZero()
                        ? 32768
                        : 49152;

                // Cells are indexed [row][column]. Each value cell holds a pair: index 0 is the
                // text and index 1 is the unit drawn beside it. Row 0 holds session-track figures,
                // row 1 holds recorder figures, and column 2 uses the separate selected color.
                String[][] labels = new String[2][5];
                String[][][] values = new String[2][5][2];
                int[][] colors = new int[][]{
                        {valueColor, valueColor, selectedColor, valueColor, valueColor},
                        {labelColor, labelColor, selectedColor, labelColor, labelColor}
                };

                // Row 0 is filled only while the map is tracking. Otherwise its cells stay null
                // and drawTable skips them. The satellite count is the one exception, filled
                // further down.
                if (GameEngine.getMap().isTracking()) {
                    Track track = Session.current().track;
                    int index = track.getIndex();
                    // An index of -1 falls back to the last point of the series.
                    if (index == -1) {
                        index = track.series.size() - 1;
                    }
                    Series series = track.series;
                    // If the start index lies beyond the chosen index, the range is widened to end
                    // at the last point. This way the distance, time and range calls never get a
                    // start after their end.
                    if (series.startIndex > index) {
                        index = series.size() - 1;
                    }
                    double distance = series.getDistance(series.startIndex, index);
                    int elapsed = series.getTime(series.startIndex, index);
                    int[] range = series.getRange(series.startIndex, index);
                    labels[0][0] = GameEngine.getString(776);
                    // formatDouble and formatInt return a whole value/unit pair. The time cell has
                    // no such helper, so its unit is set explicitly.
                    values[0][0] = Format.formatDouble(distance, true);
                    labels[0][1] = GameEngine.getString(998);
                    values[0][1][0] = TimeFormat.format(elapsed);
                    values[0][1][1] = "m";
                    labels[0][3] = GameEngine.getString(994);
                    values[0][3] = Format.formatInt(range[0], true);
                    labels[0][4] = GameEngine.getString(996);
                    values[0][4] = Format.formatInt(range[1], true);
                }

                Series recorderSeries = GameEngine.getTrackManager().getRecorder().series;
                // Recorder statistics always span the whole recorder series, from index 0 to its
                // last point.
                int[] recorderRange = recorderSeries.getRange(0, recorderSeries.size() - 1);
                labels[1][0] = GameEngine.getString(776);
                values[1][0] = Format.formatDouble(recorderSeries.getCurrent(), true);
                int recorderDuration = recorderSeries.getTime(0, recorderSeries.size() - 1);
                labels[1][1] = GameEngine.getString(998);
                values[1][1][0] = TimeFormat.format(recorderDuration);
                values[1][1][1] = "";

                int satelliteCount = GameEngine.getGpsManager().getSatelliteCount();
                // The satellite count is always placed in row 0, column 2, even when the rest of
                // row 0 is empty. The matching cell in row 1 stays null.
                labels[0][2] = GameEngine.getString(731);
                values[0][2] = Format.formatInt(satelliteCount, true);
                labels[1][3] = GameEngine.getString(994);
                values[1][3] = Format.formatInt(recorderRange[0], true);
                labels[1][4] = GameEngine.getString(996);
                values[1][4] = Format.formatInt(recorderRange[1], true);
                // bottomOffset is passed as the row pitch, so row 1 is drawn exactly bottomOffset
                // below row 0.
                drawTable(g, labels, values, colors, bounds.x, bounds.y, bounds.width, bottomOffset);
            }

            // Centers one line of text in the last rowHeight band of the panel. Example: y 0,
            // height 120, rowHeight 30 and font height 20 give 120 - 15 - 10 = 95, so the text
            // spans 95 to 115, centered on 105, the middle of the band from 90 to 120.
            int baseY = bounds.y + bounds.height - panelHeight / 2 - fontHeight / 2;
            // When not idle, the full strip is drawn. When idle, a shorter strip appears only if
            // the GPS is open but has no fix, handled in the else-if below.
            if (!idle) {
                g.setFont(font);
                int x = bounds.x;
                String title = GameEngine.getMap().getTitle();
                int separatorWidth = font.stringWidth(" | ");

                if (title != null && !title.equals("")) {
                    x += drawText(g, title, x, baseY, separatorWidth);
                }

                // 100 means no temperature reading
                int temp = GameEngine.getGpsManager().isOpen()
                        ? flightData.temperature
                        : 100;
                // If the GPS has no usable reading, the UI manager's sensor reading is tried. If
                // that also returns 100, the temperature is left out.
                if (temp == 100) {
                    temp = GameEngine.uiManager.readTemperature();
                }

                if (temp != 100) {
                    String text;
                    if (GameEngine.unitSystem == 1) {
                        // Celsius to Fahrenheit, rounded. For example, 20 gives 68.0, so 68℉, and
                        // -5 gives 23.
                        int fahrenheit = (int) Math.round(temp * 1.8 + 32.0);
                        text = fahrenheit + "\u2109";
                    } else {
                        text = String.valueOf(temp) + "\u2103";
                    }
                    x += drawText(g, text, x, baseY, separatorWidth);
                }

                if (GameEngine.getGpsManager().isOpen()) {
                    GameEngine.getGpsManager().fillFix(flightData);

                    if (GameEngine.getGpsManager().isPaused()) {
                        String pausedText = GameEngine.getString(1598);
                        drawText(g, pausedText, x, baseY, separatorWidth);
                    } else {
                        // The full readout needs a fix, a valid flightData and a nonzero altitude.
                        // Otherwise the unavailable string (1599) is drawn in its place.
                        if (GameEngine.getGpsManager().isFixAvailable() && flightData.valid && flightData.altitude != 0) {
                            if (showCoordinates) {
                                String latText = CoordinateFormat.formatCoordinate(flightData.latitude, GameEngine.getIntSetting("SCS", 0));
                                x += drawText(g, latText, x, baseY, separatorWidth);
                                String lonText = CoordinateFormat.formatCoordinate(flightData.longitude, GameEngine.getIntSetting("SCS", 0));
                                x += drawText(g, lonText, x, baseY, separatorWidth);
                            }

                            // Altitude is left out of the strip whenever the table layout is
                            // active.
                            if (!large) {
                                String altText = flightData.altitude + "m";
                                x += drawText(g, altText, x, baseY, separatorWidth);
                            }

                            // Adding 0.5 before truncating rounds non-negative speeds to the
                            // nearest integer. For example, 12.6 becomes 13 km/h.
                            String groundSpeedText = (int) (0.5 + flightData.speed) + "km/h";
                            x += drawText(g, groundSpeedText, x, baseY, separatorWidth);

                            // Accuracy and climb share one slot. An accuracy above 0.1 is shown as
                            // a ± figure; otherwise the climb value is shown.
                            if (flightData.accuracy > 0.1) {
                                String accuracyText = "±" + Format.formatDecimal(flightData.accuracy, 1) + "m";
                                x += drawText(g, accuracyText, x, baseY, separatorWidth);
                            } else {
                                String climbText = Format.formatDecimal(flightData.climb, 1);
                                x += drawText(g, climbText, x, baseY, separatorWidth);
                            }

                            if (flightData.satellites > 0) {
                                String satelliteText = flightData.satellites + "*";
                                drawText(g, satelliteText, x, baseY, separatorWidth);
                            }
                        } else {
                            String unavailableText = GameEngine.getString(1599);
                            drawText(g, unavailableText, x, baseY, separatorWidth);
                        }
                    }
                } else {
                    GeoPoint position = GameEngine.getMap().getCenter();
                    // recompute the displayed coordinates only when the position changed
                    if (lastRawLat != position.y || lastRawLon != position.x) {
                        lastRawLat = position.y;
                        lastRawLon = position.x;
                        position.setZoom((byte) 1);
                        // Integer division drops the last two digits before scaling by 1e-5. For
                        // example, 4812345 becomes 4812300, giving 48.123. Java division truncates
                        // toward zero, so -4812345 gives -48.123.
                        latitude = (position.y / 100 * 100) / 100000.0F;
                        longitude = (position.x / 100 * 100) / 100000.0F;
                    }

                    String latText = CoordinateFormat.formatCoordinate(latitude, GameEngine.getIntSetting("SCS", 0), true);
                    x += drawText(g, latText, x, baseY, separatorWidth);
                    String lonText = CoordinateFormat.formatCoordinate(longitude, GameEngine.getIntSetting("SCS", 0), true);
                    x += drawText(g, lonText, x, baseY, separatorWidth);

                    // When the lookup returns null, no altitude is drawn and the strip ends after
                    // the longitude.
                    Integer altitude = AltitudeLookup.lookup(GameEngine.getMap().getAltitudeSource(), position.y, position.x, position.altitude);
                    if (altitude != null) {
                        String altText = altitude + "m";
                        x += drawText(g, altText, x, baseY, separatorWidth);
                    }
                }

            } else if (GameEngine.getGpsManager().isOpen() && !GameEngine.getGpsManager().isFixAvailable()) {
                g.setFont(font);
                int x = bounds.x;
                String title = GameEngine.getMap().getTitle();
                int separatorWidth = font.stringWidth(" | ");

                if (title != null && !title.equals("")) {
                    x += drawText(g, title, x, baseY, separatorWidth);
                }

                int temp = flightData.temperature;
                if (temp == 100) {
                    temp = GameEngine.uiManager.readTemperature();
                }

                if (temp != 100) {
                    String text;
                    if (GameEngine.unitSystem == 1) {
                        int fahrenheit = (int) Math.round(temp * 1.8 + 32.0);
                        text = fahrenheit + "\u2109";
                    } else {
                        text = String.valueOf(temp) + "\u2103";
                    }
                    x += drawText(g, text, x, baseY, separatorWidth);
                }

                String status = GameEngine.getGpsManager().isPaused() ? GameEngine.getString(1598) : GameEngine.getString(1599);
                drawText(g, status, x, baseY, separatorWidth);
            }
        } catch (Exception e) {
            GameEngine.logError(e);
        }

        g.restore();
        // The base class's painting runs after this panel's graphics state has been restored.
        super.paintOverlay(g);
    }

    @Override
    public boolean onDoubleTap(int x, int y) {
        // Double taps are always forwarded to the parent view. Returning false reports that this
        // panel did not handle the tap itself.
        getParentView().onDoubleTap(x, y);
        return false;
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // Uses the same spacing formula as drawTable. buttonY therefore lands on the middle of row
        // 1's value line, because drawTable places that line at y + 5·spacing + bottomOffset and
        // the values use fontTertiaryAlt. The horizontal center is column 2, which row 1 leaves
        // empty.
        int spacing = GameEngine.fontSecondary.getHeight() / 4;
        int buttonY = bounds.y + spacing * 5 + GameEngine.fontTertiaryAlt.getHeight() / 2 + bottomOffset;
        toggleButton.setPosition(bounds.x + bounds.width / 2, buttonY);
    }

    @Override
    public void onAction(Component component) {
        // The toggle button opens a popup list anchored just above it. Each item in the popup then
        // comes back through this method.
        if (component == toggleButton) {
            ListPanel panel = new ListPanel(this);
            panel.setLayout(1);
            panel.setListener(this);
            Button3 buttons = panel.getRootItem();

            // While recording, the first item is stop; otherwise it is replay. Diagnostics and log
            // always follow, and reset is added only when the map allows it.
            if (GameEngine.getTrackManager().isRecording()) {
                buttons.addItem(stopItem);
                buttons.addItem(diagnosticsItem);
                buttons.addItem(logItem);
                if (GameEngine.getMap().canReset()) {
                    buttons.addItem(resetItem);
                }
            } else {
                buttons.addItem(replayItem);
                buttons.addItem(diagnosticsItem);
                buttons.addItem(logItem);
                if (GameEngine.getMap().canReset()) {
                    buttons.addItem(resetItem);
                }
            }

            panel.setAnchor(9);
            Point buttonCenter = toggleButton.bounds.center();
            // The popup origin sits half an icon height plus half a line spacing above the
            // button's center.
            panel.setOrigin(buttonCenter.x, buttonCenter.y - stopIcon.getHeight() / 2 - GameEngine.lineSpacing / 2);
            GameEngine.mapView.attach(panel, true);
        } else if (component == diagnosticsItem) {
            confirmSave();
        } else if (component == replayItem) {
            confirmReplay();
        } else if (component == logItem) {
            confirmClear();
        } else if (component == stopItem) {
            setStopMode();
        } else if (component == resetItem) {
            confirmReset();
        }
    }

    public int getRowSpan() {
        // Four row heights with the table layout, one without. For example, rowHeight 30 gives 120
        // or 30.
        return rowHeight * (isLargeLayout() ? 4 : 1);
    }

    Button2 createButton(Image icon, int spacing) {
        Button2 button = new Button2(-1L);
        button.setIcon(icon);
        button.setSpacing(spacing);
        button.setFocusable(true);
        return button;
    }

    /**
     * Draws the grid in three passes: values, then labels, then units, each repeated at a vertical
     * pitch of height per row. Null cells are skipped. Labels are left out while the engine is
     * idle.
     */
    void drawTable(Graphics g, String[][] labels, String[][][] values, int[][] colors, int x, int y, int width, int height) {
        Font valueFont = GameEngine.fontTertiaryAlt;
        g.setFont(valueFont);
        Font labelFont = GameEngine.fontSecondary;
        int spacing = labelFont.getHeight() / 4;
        int labelY = y + spacing * 1;
        // Labels start one spacing below the row top. Values start five spacings below it, leaving
        // room for the label above.
        int valueY = y + spacing * 5;
        // Units are drawn bottom-aligned at the bottom edge of the value text, so they share its
        // lower edge.
        int unitY = valueY + valueFont.getHeight();
        // This local value shadows the field of the same name. It is the table width split evenly
        // over the five columns; for example, width 500 gives 100 per column, and column 2 is
        // centered at x + 250.
        int columnWidth = width / labels[0].length;

        for (int row = 0; row < labels.length; row++) {
            int rowY = valueY + row * height;
            for (int col = 0; col < labels[0].length; col++) {
                String value = values[row][col][0];
                if (value != null) {
                    g.setColor(colors[row][col]);
                    g.drawStringEx(values[row][col][0], x + columnWidth * col + columnWidth / 2, rowY, Graphics.TOP | Graphics.HCENTER, 0.0F, true, GameEngine.lineSpacing / 2);
                }
            }
        }

        g.setColor(separatorColor);
        g.setShadowColor(GameEngine.Toggle.isZero() ? -2134851392 : Integer.MIN_VALUE);
        g.setFont(labelFont);

        for (int row = 0; row < labels.length; row++) {
            int rowY = labelY + row * height;
            for (int col = 0; col < labels[0].length; col++) {
                if (labels[row][col] != null && !GameEngine.isIdle()) {
                    g.drawStringEx(labels[row][col], x + columnWidth * col + columnWidth / 2, rowY, Graphics.TOP | Graphics.HCENTER, 0.0F, false, GameEngine.lineSpacing / 2);
                }
            }
        }

        // units are drawn right of the centered value
        for (int row = 0; row < labels.length; row++) {
            int rowY = unitY + row * height;
            for (int col = 0; col < labels[0].length; col++) {
                String unit = values[row][col][1];
                if (unit != null) {
                    String value = values[row][col][0];
                    int valueWidth = valueFont.stringWidth(value);
                    // The unit's left edge is placed just past the right edge of the centered
                    // value. For example, with column center 250, value width 40 and spacing 5,
                    // the unit starts at 275.
                    g.drawStringEx(unit, x + columnWidth * col + columnWidth / 2 + valueWidth / 2 + spacing, rowY, Graphics.BOTTOM | Graphics.LEFT, 0.0F, false, GameEngine.lineSpacing / 2);
                }
            }
        }
    }

    int drawText(Graphics g, String text, int x, int y, int separatorWidth) {
        // Always draws a leading " | " separator and picks the stroke color from Toggle, so each
        // call appends one separated item to the strip.
        return drawTextBlock(g, text, x, y, separatorWidth, true, GameEngine.Toggle.isZero() ? 32768 : 49152);
    }

    // returns the horizontal space used, 0 for empty text
    int drawTextBlock(Graphics g, String text, int x, int y, int separatorWidth, boolean drawBlock, int strokeColor) {
        if (text != null && !text.equals("")) {
            int width = x;
            int spacing;

            // Without the block, no separator is drawn and only half its width is reserved as a
            // gap.
            if (drawBlock) {
                g.setColor(6307936);
                g.drawString(" | ", width, y, Graphics.TOP | Graphics.LEFT);
                spacing = separatorWidth;
            } else {
                spacing = separatorWidth / 2;
            }

            width += spacing;
            int background = GameEngine.Toggle.isZero() ? -1593835521 : Integer.MIN_VALUE;
            int radius = g.getFont().getHeight() / 10 + 1;
            TextRenderer.render(g, text, background, strokeColor, radius, width, y, Graphics.TOP | Graphics.LEFT);
            // The text width is measured with the panel font, which both strip branches set on g
            // before calling. For example, a full separator of 12 plus text of 60 returns 72.
            width += font.stringWidth(text);
            return width - x;
        }

        return 0;
    }

    public boolean isLargeLayout() {
        // The table layout requires both active recording and the DTCPV flag. Turning either off
        // shrinks getRowSpan to a single row.
        return GameEngine.getTrackManager().isRecording() && tcpvEnabled;
    }

    public boolean getTcpvEnabled() {
        return tcpvEnabled;
    }

    /**
     * Saves the recorder's track only after the user confirms.
     */
    void confirmSave() {
        Dialogs.show(GameEngine.getString(43), GameEngine.getString(1126), 0, 5000, new DialogListener() {
            @Override
            public void onCancel() {
                GameEngine.showMessage(GameEngine.audioHost.getMessage());
            }

            @Override
            public void onConfirm() {
                GameEngine.getTrackManager().getRecorder().save();
            }

            @Override
            public void onDismiss() {
            }
        }, GameEngine.getString(423));
    }
}
