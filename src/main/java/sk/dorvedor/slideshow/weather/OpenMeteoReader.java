/*
 * Gets weather from Open-Meteo's public geocoding and forecast services and maps it into
 * WeatherModel. Both process methods first resolve the city with getPlace, then put the
 * coordinates into the forecast or current URL, download it with the inherited getPage and read
 * the JSON with Gson. Weather codes go through resolveCondition to icon file names, and the
 * location label comes from the chosen geocoder result. WeatherReader calls these methods and
 * caches their results; any exception thrown here goes up to it.
 */
package sk.dorvedor.slideshow.weather;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

/**
 * Open-Meteo weather reader; needs no API key. The city is resolved to coordinates by the
 * Open-Meteo geocoder, and conditions come as WMO weather codes.
 */
public class OpenMeteoReader extends WeatherReader {

    /**
     * Up to ten places named like the city; a country or region after a comma picks among them.
     */
    private static final String API_GEOCODING_URL = "https://geocoding-api.open-meteo.com/v1/search?name=%s&count=10&format=json";
    /**
     * Requests per-day code, maximum and minimum; timezone=auto makes the days follow the place's
     * local calendar.
     */
    private static final String API_FORECAST_URL = "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f&daily=weather_code,temperature_2m_max,temperature_2m_min&timezone=auto";
    /**
     * Requests only the current temperature and code.
     */
    private static final String API_CURRENT_URL = "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f&current=temperature_2m,weather_code&timezone=auto";

    /**
     * One Forecast per entry of the daily arrays, in response order.
     */
    @Override
    protected WeatherModel processForecastInternal(String city) throws Exception {
        // The city is resolved again on every call; repeat calls are kept down by the caller's
        // cache.
        JsonObject place = getPlace(city);
        // Locale.US keeps '.' as the decimal point in %.4f, e.g. "12.3456" rather than "12,3456",
        // which the URL needs.
        String content = getPage(String.format(Locale.US, API_FORECAST_URL,
                place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble()));

        // The four arrays run in parallel: index i of each belongs to the same day.
        JsonObject daily = JsonParser.parseString(content).getAsJsonObject().getAsJsonObject("daily");
        JsonArray days = daily.getAsJsonArray("time");
        JsonArray codes = daily.getAsJsonArray("weather_code");
        JsonArray maxTemperatures = daily.getAsJsonArray("temperature_2m_max");
        JsonArray minTemperatures = daily.getAsJsonArray("temperature_2m_min");

        WeatherModel weatherModel = new WeatherModel();
        weatherModel.setTimestamp(System.currentTimeMillis());
        weatherModel.setLocation(getLocation(place));
        for (int i = 0; i < days.size(); i++) {
            // Days without data (null values) end the forecast.
            if (codes.get(i).isJsonNull() || minTemperatures.get(i).isJsonNull()
                    || maxTemperatures.get(i).isJsonNull()) {
                break;
            }
            WeatherModel.Forecast forecast = new WeatherModel.Forecast();
            forecast.setCondition(resolveCondition(codes.get(i).getAsInt()));
            forecast.setMinTemperature(minTemperatures.get(i).getAsDouble());
            forecast.setMaxTemperature(maxTemperatures.get(i).getAsDouble());
            // Local midnight of the place's date, e.g. "2024-06-01".
            forecast.setDay(toDate(LocalDate.parse(days.get(i).getAsString())));
            weatherModel.addForecast(forecast);
        }
        return weatherModel;
    }

    /**
     * One Forecast with the current temperature as both min and max.
     */
    @Override
    protected WeatherModel processCurrentInternal(String city) throws Exception {
        JsonObject place = getPlace(city);
        String content = getPage(String.format(Locale.US, API_CURRENT_URL,
                place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble()));

        JsonObject current = JsonParser.parseString(content).getAsJsonObject().getAsJsonObject("current");

        WeatherModel weatherModel = new WeatherModel();
        weatherModel.setTimestamp(System.currentTimeMillis());
        weatherModel.setLocation(getLocation(place));

        WeatherModel.Forecast forecast = new WeatherModel.Forecast();
        forecast.setCondition(resolveCondition(current.get("weather_code").getAsInt()));
        // Min and max both hold the current temperature, so the same two-temperature text works
        // for both weather types.
        forecast.setMinTemperature(current.get("temperature_2m").getAsDouble());
        forecast.setMaxTemperature(forecast.getMinTemperature());
        // The moment of the request, not the start of the place's day.
        forecast.setDay(new Date());
        weatherModel.addForecast(forecast);
        return weatherModel;
    }

    @Override
    protected WeatherReaderClass getClazz() {
        // Its enum name is the service part of the cache key.
        return WeatherReaderClass.OPEN_METEO;
    }

    /**
     * Looks up the part before the first comma; the part after it, when given, must equal the
     * country, country code or region of the match (ignoring case), else the first match is taken.
     * Throws FileNotFoundException naming the city when nothing matches.
     */
    private JsonObject getPlace(String city) throws IOException {
        // Only the first comma splits: "Springfield, Illinois" gives name "Springfield" and area
        // "Illinois", and "A, B, C" gives area "B, C".
        int comma = city.indexOf(',');
        String name = comma >= 0 ? city.substring(0, comma).trim() : city.trim();
        String area = comma >= 0 ? city.substring(comma + 1).trim() : "";

        // The name is URL-encoded so spaces and non-ASCII letters survive in the query; this
        // format has only %s, so it needs no locale.
        String content = getPage(String.format(API_GEOCODING_URL, URLEncoder.encode(name, StandardCharsets.UTF_8)));
        JsonArray results = JsonParser.parseString(content).getAsJsonObject().getAsJsonArray("results");
        // The answer has no "results" member when nothing matches.
        if (results == null || results.isEmpty()) {
            throw new FileNotFoundException("City '" + city + "' was not found");
        }
        // The first result in response order whose country, country code or region equals the area
        // wins.
        if (!area.isEmpty()) {
            for (JsonElement element : results) {
                JsonObject place = element.getAsJsonObject();
                if (area.equalsIgnoreCase(getString(place, "country"))
                        || area.equalsIgnoreCase(getString(place, "country_code"))
                        || area.equalsIgnoreCase(getString(place, "admin1"))) {
                    return place;
                }
            }
        }
        // Also reached when an area was given but no result fits it.
        return results.get(0).getAsJsonObject();
    }

    /**
     * Gives e.g. "Springfield, United States", or only the name when the result has no country.
     */
    private static String getLocation(JsonObject place) {
        String country = getString(place, "country");
        return country == null ? getString(place, "name") : getString(place, "name") + ", " + country;
    }

    private static String getString(JsonObject object, String member) {
        JsonElement element = object.get(member);
        // Missing members and JSON nulls both give null, so the equalsIgnoreCase checks in
        // getPlace become false instead of throwing.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static Date toDate(LocalDate day) {
        // Midnight of that date in the JVM's default zone, so the Date shows that calendar day
        // where the slideshow runs.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Maps a WMO weather code to one of the shared image file names. Unknown codes are returned
     * as their number.
     */
    private static String resolveCondition(int weatherCode) {
        // Several codes share one icon; a code not listed here, such as 100, becomes "100", which
        // names no icon file.
        switch (weatherCode) {
            case 0: // clear sky
                return "01_sunny.webp";
            case 1: // mainly clear
                return "02_partly_sunny.webp";
            case 2: // partly cloudy
                return "03_partly_cloudy.webp";
            case 3: // overcast
                return "04_cloudy.webp";
            case 45: // fog
            case 48: // depositing rime fog
                return "06_fog.webp";
            case 51: // drizzle
            case 53:
            case 55:
            case 61: // slight rain
            case 80: // rain showers
            case 81:
            case 82:
                return "07_showers.webp";
            case 63: // moderate and heavy rain
            case 65:
                return "08_rain.webp";
            case 85: // snow showers
            case 86:
                return "09_snow_showers.webp";
            case 71: // snow fall and snow grains
            case 73:
            case 75:
            case 77:
                return "10_snow.webp";
            case 56: // freezing drizzle
            case 57:
                return "12_freezing_showers.webp";
            case 66: // freezing rain
            case 67:
                return "13_freezing_rain.webp";
            case 95: // thunderstorm, with or without hail
            case 96:
            case 99:
                return "14_thunderstorms.webp";
            default:
                return String.valueOf(weatherCode);
        }
    }
}
