/*
 * Front for all weather services: getWeather picks the reader named by the user setting, with
 * Open-Meteo as the default, and hands over to getCachedWeather. That method checks a static map
 * shared by every reader and calls the subclass's processCurrentInternal or
 * processForecastInternal only when the entry is missing or older than CACHE_VALIDITY. Subclasses
 * download through getPage, and getClazz gives the cache key its service part. The cache lock is
 * held during the fetch, so requests made at the same time wait rather than fetch twice.
 */
package sk.dorvedor.slideshow.weather;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.HttpUtils;

/**
 * Reads the weather of a city from the weather service chosen by the setting WEATHER_CLASS
 * ({@link WeatherReaderClass}) and keeps it in a cache shared by all panels.
 * <p>
 * Cache rules: a fetched model is reused for {@link #CACHE_VALIDITY} ms, counted from its
 * timestamp. When a fetch fails, the last fetched model (or null) is returned until the next try.
 * Entries are kept per service, weather type and city until {@link #clearCache()}.
 */
public abstract class WeatherReader {

    private static final Logger LOG = LoggerFactory.getLogger(WeatherReader.class);

    /**
     * How long a fetched weather is shown before it is fetched again, in milliseconds (1 hour).
     */
    static final long CACHE_VALIDITY = 60 * 60 * 1000L;

    /**
     * Cache entries by key "service|type|city"; guarded by itself.
     */
    private static final Map<String, WeatherModel> CACHE = new HashMap<>();

    /**
     * Returns the weather for the city, from the cache when it is recent enough, else from the
     * weather service. Returns null when the weather can't be read (unknown city, no API key,
     * network error) and no earlier weather is cached.
     *
     * @param city city name, e.g. "Bratislava" or "Punta Arenas, Chile"
     * @param type forecast for the next days or current weather
     */
    public static WeatherModel getWeather(String city, WeatherType type) {
        // When the setting gives no value, Open-Meteo is used.
        WeatherReaderClass readerClass = UserSettings.WEATHER_CLASS.getEnum(WeatherReaderClass.class);
        if (readerClass == null) {
            readerClass = WeatherReaderClass.OPEN_METEO;
        }
        // A new reader is made for every call; the only lasting state is the static cache.
        return readerClass.createReader().getCachedWeather(city, type);
    }

    /**
     * Returns the default text of a weather block: a {@link java.text.SimpleDateFormat} pattern
     * with the day name, whose quoted part holds the String.format specifiers of the minimum and
     * maximum temperature, e.g. "Mon 12 / 21 °C".
     *
     * @param fahrenheit true for degrees Fahrenheit, false for Celsius
     */
    public static String getDefaultWeatherText(boolean fahrenheit) {
        // "%1$" is the minimum and "%2$" the maximum, and %.0f rounds, so 11.6 shows as "12"; the
        // quotes make SimpleDateFormat copy that part literally.
        return "EEE '%1$.0f / %2$.0f °" + (fahrenheit ? "F" : "C") + "'";
    }

    /**
     * Drops all cached weather, so the next request fetches it again.
     */
    public static void clearCache() {
        // Locks the same map that getCachedWeather locks, so a clear never interleaves with a
        // lookup.
        synchronized (CACHE) {
            CACHE.clear();
        }
        LOG.debug("Weather cache cleared");
    }

    /**
     * Fetches the forecast for the next days, one Forecast per day starting today.
     */
    protected abstract WeatherModel processForecastInternal(String city) throws Exception;

    /**
     * Fetches the current weather as a model with a single Forecast.
     */
    protected abstract WeatherModel processCurrentInternal(String city) throws Exception;

    /**
     * The service this reader reads.
     */
    protected abstract WeatherReaderClass getClazz();

    /**
     * Downloads the answer of the weather service.
     */
    protected String getPage(String url) throws IOException {
        // Subclasses fetch every URL through this, so overriding it changes how all service calls
        // are made.
        return HttpUtils.getHttpPage(url);
    }

    private WeatherModel getCachedWeather(String city, WeatherType type) {
        // E.g. "OPEN_METEO|CURRENT|Paris"; the city is used as typed, so "Paris" and "paris" are
        // separate entries.
        String key = getClazz() + "|" + type + "|" + city;
        // The lock is held across the network call, so while one fetch runs every other weather
        // request waits, whatever its city.
        synchronized (CACHE) {
            WeatherModel lastModel = CACHE.get(key);
            // The age counts from the reader's own timestamp, so a model fetched 59 minutes ago is
            // reused and one fetched 61 minutes ago is fetched again.
            if (lastModel != null && System.currentTimeMillis() - lastModel.getTimestamp() < CACHE_VALIDITY) {
                return lastModel;
            }

            try {
                WeatherModel model = type == WeatherType.CURRENT
                        ? processCurrentInternal(city)
                        : processForecastInternal(city);
                LOG.debug("Weather for '{}' read from {}: {}", city, getClazz(), model);
                CACHE.put(key, model);
                return model;
            } catch (MissingApiKeyException ex) {
                LOG.warn(ex.getMessage());
            } catch (Exception ex) {
                LOG.error("Can't read weather for '{}' from {}", city, getClazz(), ex);
            }
            // The last good model, even if old, is shown until the next try.
            return lastModel;
        }
    }
}
