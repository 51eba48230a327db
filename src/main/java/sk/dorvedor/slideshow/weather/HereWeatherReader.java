/*
 * Fetches weather from the HERE Destination Weather service and converts it into WeatherModel
 * objects for the slideshow. Both processForecastInternal and processCurrentInternal read the same
 * credential setting and build a request URL for one of two hosts, depending on the setting's
 * form. Each then downloads the page with the inherited getPage and parses the JSON with Gson. The
 * forecast path turns each daily entry into a Forecast through parseForecast, while the current
 * path builds a single Forecast from the first observation. Both paths map the service's icon
 * names to slideshow image file names through resolveCondition.
 */
package sk.dorvedor.slideshow.weather;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Weather reader for HERE Destination Weather API.
 */
public class HereWeatherReader extends WeatherReader {

    /**
     * The templates take the URL-encoded city first, then the credentials. The _CODE variants take
     * an app id and app code pair on one host, and the _KEY variants take a single key on another
     * host. These two ask for the seven-day simple forecast product.
     */
    private static final String API_FORECAST_URL_CODE = "https://weather.api.here.com/weather/1.0/report.json?product=forecast_7days_simple&name=%s&app_id=%s&app_code=%s";
    private static final String API_FORECAST_URL_KEY = "https://weather.ls.hereapi.com/weather/1.0/report.json?product=forecast_7days_simple&name=%s&apiKey=%s";
    /**
     * Same layout as the forecast pair above, but these ask for the observation product, which
     * holds current conditions.
     */
    private static final String API_CURRENT_URL_CODE = "https://weather.api.here.com/weather/1.0/report.json?product=observation&name=%s&app_id=%s&app_code=%s";
    private static final String API_CURRENT_URL_KEY = "https://weather.ls.hereapi.com/weather/1.0/report.json?product=observation&name=%s&apiKey=%s";

    @Override
    protected WeatherModel processForecastInternal(String city) throws Exception {
        // API key
        String credentials = UserSettings.WEATHER_API_KEY.getString();
        // An empty setting stops the request before any network call, and the exception's message
        // tells the user where to enter a key.
        if (credentials.isEmpty()) {
            throw MissingApiKeyException.forHere();
        }

        String weatherUrl;
        // A colon marks the two-part form. For example "abc:def" is split into app_id=abc and
        // app_code=def, while a value without a colon is sent whole as apiKey.
        if (credentials.contains(":")) {
            String[] apiKey = credentials.split(":");
            // The city is URL-encoded as UTF-8, so "New York" is sent as New+York.
            weatherUrl = String.format(API_FORECAST_URL_CODE, URLEncoder.encode(city, "UTF-8"),
                    apiKey[0], apiKey[1]);
        } else {
            weatherUrl = String.format(API_FORECAST_URL_KEY, URLEncoder.encode(city, "UTF-8"),
                    credentials);
        }

        String content = getPage(weatherUrl);

        // Parse content
        JsonObject wrapper = JsonParser.parseString(content).getAsJsonObject();
        // The forecast response nests city, country and the forecast array under
        // dailyForecasts.forecastLocation. If either member is absent, Gson returns null and the
        // chained call throws, which ends the whole request.
        JsonObject forecastLocation = wrapper.getAsJsonObject("dailyForecasts")
                .getAsJsonObject("forecastLocation");

        WeatherModel weatherModel = new WeatherModel();
        // The timestamp records the moment of fetching on this device, taken from the system
        // clock.
        weatherModel.setTimestamp(System.currentTimeMillis());
        // The label joins city and country with a comma, for example "Paris, France".
        weatherModel.setLocation(
                forecastLocation.get("city").getAsString() + ", " + forecastLocation.get("country").getAsString());

        JsonArray array = forecastLocation.getAsJsonArray("forecast");

        // One SimpleDateFormat is created per call and reused for every entry. The pattern has no
        // zone field, so each utcTime text is read in the JVM default time zone, and text after
        // the seconds is not read.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // Forecasts are appended in the order the service lists them.
        for (JsonElement element : array) {
            weatherModel.addForecast(parseForecast(element.getAsJsonObject(), dateFormat));
        }

        return weatherModel;
    }

    @Override
    protected WeatherModel processCurrentInternal(String city) throws Exception {
        // API key
        String credentials = UserSettings.WEATHER_API_KEY.getString();
        if (credentials.isEmpty()) {
            throw MissingApiKeyException.forHere();
        }

        String weatherUrl;
        if (credentials.contains(":")) {
            String[] apiKey = credentials.split(":");
            weatherUrl = String.format(API_CURRENT_URL_CODE, URLEncoder.encode(city, "UTF-8"),
                    apiKey[0], apiKey[1]);
        } else {
            weatherUrl = String.format(API_CURRENT_URL_KEY, URLEncoder.encode(city, "UTF-8"),
                    credentials);
        }

        String content = getPage(weatherUrl);

        // Parse content
        JsonObject wrapper = JsonParser.parseString(content).getAsJsonObject();
        // Only the first location in observations is read, and below it only that location's first
        // observation.
        JsonObject forecastLocation = wrapper.getAsJsonObject("observations")
                .getAsJsonArray("location")
                .get(0).getAsJsonObject();

        WeatherModel weatherModel = new WeatherModel();
        weatherModel.setTimestamp(System.currentTimeMillis());
        weatherModel.setLocation(
                forecastLocation.get("city").getAsString() + ", " + forecastLocation.get("country").getAsString());

        JsonObject observation = forecastLocation
                .getAsJsonArray("observation")
                .get(0).getAsJsonObject();

        // An observation carries a single temperature, so it is stored as both minimum and
        // maximum, and the day is the moment of the call.
        WeatherModel.Forecast forecast = new WeatherModel.Forecast();
        forecast.setCondition(resolveCondition(observation.get("iconName").getAsString()));
        forecast.setMinTemperature(observation.get("temperature").getAsDouble());
        forecast.setMaxTemperature(forecast.getMinTemperature());
        forecast.setDay(new Date());
        weatherModel.addForecast(forecast);

        return weatherModel;
    }

    /**
     * Builds one daily Forecast from a forecast entry: iconName gives the condition image,
     * lowTemperature and highTemperature give the range, and utcTime gives the day, parsed with
     * the caller's format. A utcTime that does not match the pattern throws ParseException, which
     * aborts the whole forecast.
     */
    private WeatherModel.Forecast parseForecast(JsonObject hereForecast, DateFormat dateFormat) throws ParseException {
        WeatherModel.Forecast forecast = new WeatherModel.Forecast();
        forecast.setCondition(resolveCondition(hereForecast.get("iconName").getAsString()));
        forecast.setMinTemperature(hereForecast.get("lowTemperature").getAsDouble());
        forecast.setMaxTemperature(hereForecast.get("highTemperature").getAsDouble());
        forecast.setDay(dateFormat.parse(hereForecast.get("utcTime").getAsString()));
        return forecast;
    }

    @Override
    protected WeatherReaderClass getClazz() {
        // Identifies this reader as the HERE Destination Weather variant of WeatherReaderClass.
        return WeatherReaderClass.HERE_DESTINATION_WEATHER;
    }

    /**
     * Maps a service icon name to one of fourteen numbered image files, grouping day and night
     * variants of similar skies together. For example, night_partly_cloudy and partly_sunny both
     * give 02_partly_sunny.webp. Any name not listed, including cw_no_report_icon, is returned
     * unchanged, so the caller gets the raw icon name instead of a file name.
     */
    private String resolveCondition(String iconName) {
        switch (iconName) {
            case "sunny":
            case "clear":
            case "night_clear":
                return "01_sunny.webp";

            case "mostly_sunny":
            case "mostly_clear":
            case "more_sun_than_clouds":
            case "passing_clounds":
            case "afternoon_clouds":
            case "morning_clouds":
            case "high_level_clouds":
            case "partly_sunny":
            case "decreasing_cloudiness":
            case "clearing_skies":
            case "high_clouds":
            case "night_mostly_clear":
            case "night_passing_clouds":
            case "night_scattered_clouds":
            case "night_partly_cloudy":
            case "night_afternoon_clouds":
            case "night_morning_clouds":
            case "night_broken_clouds":
            case "night_decreasing_cloudiness":
            case "night_clearing_skies":
            case "night_high_level_clouds":
            case "night_high_clouds":
                return "02_partly_sunny.webp";

            case "scattered_clouds":
            case "partly_cloudy":
            case "a_mixture_of_sun_and_clouds":
            case "increasing_cloudiness":
            case "breaks_of_sun_late":
            case "broken_clouds":
            case "more_clouds_than_sun":
            case "mostly_cloudy":
            case "low_clouds":
            case "night_mostly_cloudy":
            case "overcast":
                return "03_partly_cloudy.webp";

            case "cloudy":
                return "04_cloudy.webp";

            case "hazy_sunshine":
            case "early_fog_followed_by_sunny_skies":
                return "05_hazy_sun.webp";

            case "early_fog":
            case "light_fog":
            case "fog":
            case "dense_fog":
            case "ice_fog":
            case "night_haze":
            case "night_smoke":
            case "night_low_level_haze":
            case "haze":
            case "smoke":
            case "low_level_haze":
                return "06_fog.webp";

            case "scattered_showers":
            case "a_few_showers":
            case "light_showers":
            case "passing_showers":
            case "rain_showers":
            case "showers":
            case "light_rain":
            case "numerous_showers":
            case "showery":
            case "showers_early":
            case "showers_late":
            case "sprinkles":
            case "sprinkles_early":
            case "light_rain_early":
            case "sprinkles_late":
            case "light_rain_late":
            case "drizzle":
            case "night_scattered_showers":
            case "night_a_few_showers":
            case "night_light_showers":
            case "night_passing_showers":
            case "night_rain_showers":
            case "night_sprinkles":
            case "night_showers":
                return "07_showers.webp";

            // Severe events such as tornado, hurricane, sandstorm and duststorm are shown with the
            // same rain image as plain rain.
            case "rain":
            case "heavy_rain":
            case "lots_of_rain":
            case "tons_of_rain":
            case "rain_late":
            case "rain_early":
            case "heavy_rain_early":
            case "tornado":
            case "tropical_storm":
            case "hurricane":
            case "heavy_rain_late":
            case "flash_floods":
            case "flood":
            case "sandstorm":
            case "duststorm":
                return "08_rain.webp";

            case "light_snow_showers":
            case "light_snow":
            case "light_snow_early":
            case "light_snow_late":
            case "snow_showers_late":
            case "snow_showers_early":
                return "09_snow_showers.webp";

            case "snow":
            case "moderate_snow":
            case "snow_early":
            case "snow_late":
            case "heavy_snow":
            case "heavy_snow_early":
            case "heavy_snow_late":
            case "snowstorm":
            case "blizzard":
            case "scattered_flurries":
            case "snow_flurries":
            case "snow_showers":
            case "flurries_early":
            case "flurries_late":
                return "10_snow.webp";

            case "sleet":
            case "snow_rain_mix":
                return "11_rain_with_snow.webp";

            case "light_freezing_rain":
            case "light_mixture_of_precip":
            case "light_icy_mix_early":
            case "light_icy_mix_late":
                return "12_freezing_showers.webp";

            case "freezing_rain":
            case "icy_mix":
            case "mixture_of_precip":
            case "heavy_mixture_of_precip":
            case "snow_changing_to_rain":
            case "snow_changing_to_an_icy_mix":
            case "an_icy_mix_changing_to_snow":
            case "an_icy_mix_changing_to_rain":
            case "rain_changing_to_snow":
            case "rain_changing_to_an_icy_mix":
            case "icy_mix_early":
            case "icy_mix_late":
            case "hail":
                return "13_freezing_rain.webp";

            case "strong_thunderstorms":
            case "severe_thunderstorms":
            case "thunderstorms":
            case "tstorms_early":
            case "tstorms_late":
            case "tstorms":
            case "thundershowers":
            case "isolated_tstorms_late":
            case "scattered_tstorms_late":
            case "widely_scattered_tstorms":
            case "isolated_tstorms":
            case "a_few_tstorms":
            case "scattered_tstorms":
            case "night_widely_scattered_tstorms":
            case "night_isolated_tstorms":
            case "night_a_few_tstorms":
            case "night_scattered_tstorms":
            case "night_tstorms":
                return "14_thunderstorms.webp";

            case "cw_no_report_icon":
            default:
                return iconName;
        }
    }

}
