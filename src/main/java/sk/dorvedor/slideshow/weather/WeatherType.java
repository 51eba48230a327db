package sk.dorvedor.slideshow.weather;

/**
 * What a weather panel shows.
 */
public enum WeatherType {
    /**
     * Forecast for the next days, one block per day.
     */
    FORECAST,
    /**
     * Current weather only.
     */
    CURRENT
}
