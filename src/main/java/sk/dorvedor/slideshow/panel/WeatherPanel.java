/*
 * Draws weather for one city into a transparent ARGB image of the panel size and converts it to a
 * JavaFX Image. getDrawable fetches a WeatherModel from WeatherReader. paint draws an optional
 * heading in the top tenth, then a grid of up to numDays forecast cells, columns wide.
 * drawWeatherForDay places an icon from the classpath above a text line in each cell. That text is
 * the forecast day formatted by a SimpleDateFormat pattern, then run through String.format with
 * the minimum and maximum temperatures, converted to Fahrenheit when requested.
 */
package sk.dorvedor.slideshow.panel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.utils.FontUtils;
import sk.dorvedor.slideshow.utils.MediaUtilsImpl;
import sk.dorvedor.slideshow.weather.WeatherModel;
import sk.dorvedor.slideshow.weather.WeatherReader;
import sk.dorvedor.slideshow.weather.WeatherType;

public class WeatherPanel extends Panel {
    private static final Logger LOG = LoggerFactory.getLogger(WeatherPanel.class);

    /**
     * The pattern acts both as a date pattern and as a String.format template for the two
     * temperatures.
     */
    private final DateFormat dateTimeFormat;
    private final Color textColor;
    private String fontFamily;
    private final String city;
    private final boolean fahrenheit;
    private final int numDays;
    private final int columns;
    /**
     * Stored as float so that the height division in paint is done in floating point.
     */
    private final float rows;
    private final String iconStyle;
    private final WeatherType weatherType;
    private final boolean showIcon;
    private String textBefore;

    /**
     * @param width      panel/file width
     * @param height     panel/file height
     * @param properties key/value map of properties:
     *                   - fahrenheit - use fahrenheit instead of celsius
     *                   - weatherText - date format using {@link SimpleDateFormat}.
     *                   inside the format string are available these parameters: %1$.(d,f) = min temperature, %2$.(d,f) = max temperature
     *                   (example: Weather in Slovakia is %1$.(d,f)°C/%2$.(d,f)°C -> Weather in Slovakia is 13°C/21°C)
     *                   - weatherCity - location for which weather information will be shown
     *                   - textColor - the RGB color of displayed text
     */
    public WeatherPanel(int width, int height, Map<String, String> properties) {
        super(width, height);
        this.fahrenheit = "true".equalsIgnoreCase(properties.get("fahrenheit"));
        String weatherText = properties.get("weatherText");
        if (weatherText == null) {
            weatherText = WeatherReader.getDefaultWeatherText(fahrenheit);
        } else {
            // Both temperature arguments in drawWeatherForDay are doubles, on which %d would throw
            // IllegalFormatConversionException, so it is rewritten as a zero-decimal %f.
            weatherText = weatherText.replace("%d", "%.0f");
        }
        // new Locale throws NullPointerException when the "locale" property is missing.
        this.dateTimeFormat = new SimpleDateFormat(weatherText, new Locale(properties.get("locale")));
        this.city = properties.get("weatherCity");
        this.textColor = Color.decode(properties.get("textColor"));
        this.fontFamily = properties.get("fontFamily");
        this.weatherType = properties.containsKey("weatherType") ? WeatherType.valueOf(properties.get("weatherType")) : WeatherType.FORECAST;
        // Current weather always draws exactly one cell; forecasts are capped at 4 days, with 1
        // column by default.
        if (weatherType == WeatherType.CURRENT) {
            this.numDays = 1;
            this.columns = 1;
        } else {
            this.numDays = properties.containsKey("numDays") ? Math.min(Integer.parseInt(properties.get("numDays")), 4) : 4;
            this.columns = properties.containsKey("columns") ? Integer.parseInt(properties.get("columns")) : 1;
        }
        this.iconStyle = properties.containsKey("weatherIcon") ? properties.get("weatherIcon") : "default";

        textBefore = properties.get("textBefore");
        // A blank heading is treated as absent, which also keeps marginTop at 0 in paint.
        if (textBefore != null && textBefore.trim().isEmpty()) {
            textBefore = null;
        }
        showIcon = !iconStyle.equals("none");
        // Ceiling division, e.g. 4 days in 3 columns gives 2 rows.
        rows = roundUp(numDays, columns);
    }

    @Override
    public Image getDrawable() {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final WeatherModel weather = WeatherReader.getWeather(city, weatherType);
        // Without weather data, a fully transparent image is returned.
        if (weather != null) {
            paint(image.createGraphics(), weather);
        }
        return SwingFXUtils.toFXImage(image, null);
    }

    private void paint(Graphics2D graphics, WeatherModel weatherModel) {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setColor(textColor);

        if (textBefore != null && !textBefore.isEmpty()) {
            final Font font = FontUtils.getFont(fontFamily).deriveFont(Font.PLAIN, (float) (height / 5));
            MediaUtilsImpl.drawTextInRectangle(graphics, textBefore, font, new Rectangle(width / 30, 0, width - width / 15, height / 10));
        }

        if (weatherModel != null && !weatherModel.getForecast().isEmpty()) {
            final int marginTop = textBefore == null ? 0 : height / 10;
            final int blockWidth = width / columns;
            final int blockHeight = (int) ((height - marginTop) / rows);
            for (int i = 0; i < numDays; i++) {
                // Icons leave room for text at height/5; without them the text font grows to
                // height/1.2.
                final Font font = FontUtils.getFont(fontFamily).deriveFont(Font.PLAIN, showIcon ? (float) (height / 5) : (int) (height / 1.2));
                // Days the model lacks leave their cells empty.
                if (weatherModel.getForecast().size() > i) {
                    final WeatherModel.Forecast forecast = weatherModel.getForecast().get(i);
                    // Cells fill row by row: with 3 columns, day i = 4 goes to column 1, row 1,
                    // shifted down by marginTop.
                    drawWeatherForDay(forecast, graphics, font, i % columns * blockWidth, i / columns * blockHeight + marginTop, blockWidth, blockHeight);
                }
            }
        }
    }

    /**
     * Loads weather/<iconStyle>/<condition> from the classpath. A missing or unreadable resource
     * is logged and returns null, so the cell is drawn without an icon.
     */
    private BufferedImage getWeatherIconBitmap(String condition) {
        final URL resource = WeatherPanel.class.getClassLoader().getResource("weather/" + iconStyle + "/" + condition);
        if (resource == null) {
            LOG.error("Picture for style '{}' and condition '{}' doesn't exist", iconStyle, condition);
            return null;
        }
        try (final InputStream inputStream = resource.openStream()) {
            return ImageIO.read(inputStream);
        } catch (Exception ex) {
            LOG.error("Can't load picture for style '{}' and condition '{}'", iconStyle, condition, ex);
            return null;
        }
    }

    private void drawWeatherForDay(WeatherModel.Forecast forecast, Graphics2D graphics, Font font, int x, int y, int width, int height) {
        String text = dateTimeFormat.format(forecast.getDay());
        // Only the first character is upper-cased; the rest keeps the locale's formatting.
        text = String.valueOf(text.charAt(0)).toUpperCase() + text.substring(1);
        text = String.format(text,
                fahrenheit ? toFahrenheit(forecast.getMinTemperature()) : forecast.getMinTemperature(),
                fahrenheit ? toFahrenheit(forecast.getMaxTemperature()) : forecast.getMaxTemperature());

        int imageSize = 0;
        int imageTop = y;
        if (showIcon) {
            final BufferedImage iconBitmap = getWeatherIconBitmap(forecast.getCondition());
            if (iconBitmap != null) {
                // The icon is at most 3/4 of the cell height and is centred in the space above a
                // reserved height/5 text band. For a 200x160 cell: imageSize = 120 and imageTop =
                // y + 4.
                imageSize = Math.min(width, height * 3 / 4);
                imageTop = y + (height - imageSize - height / 5) / 2;
                graphics.drawImage(iconBitmap,
                        x + (width - imageSize) / 2,
                        imageTop,
                        x + (width - imageSize) / 2 + imageSize,
                        imageTop + imageSize,
                        0, 0,
                        iconBitmap.getWidth(),
                        iconBitmap.getHeight(),
                        null);
            }
        } else {
            // Keeps imageTop non-zero even for a top-row cell, so the text starts just below the
            // cell's top edge.
            imageTop = y + 1;
        }

        // When imageTop is 0 (for example a top-row cell with no heading whose icon failed to
        // load), the text drops to a third of the cell height instead.
        MediaUtilsImpl.drawTextInRectangle(graphics, text, font,
                new Rectangle(
                        x + width / 30,
                        imageTop != 0 ? imageTop + imageSize : y + height / 3,
                        width - width / 15,
                        showIcon ? height / 7 : height - 2
                ));
    }

    /**
     * For example, 20 °C gives 68 °F.
     */
    private static double toFahrenheit(double celsius) {
        return celsius * 9 / 5 + 32;
    }

    private static int roundUp(final int num, final int divisor) {
        return (num + divisor - 1) / divisor;
    }
}
