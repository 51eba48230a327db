/*
 * Reads weather from the met.no locationforecast service, which is queried by coordinates. Each
 * request therefore first resolves the city name through the OpenStreetMap Nominatim search in
 * getPlace and uses the first match's lat and lon. The forecast path groups the hourly timeseries
 * into one Forecast per local calendar day in fillForecast, tracking minimum and maximum
 * temperature and taking the condition from the first 12- or 6-hour summary of that day. The
 * current path picks the first timeseries entry at or after the present moment and reads its
 * one-hour summary and instant temperature. Symbol codes are reduced to their base name and mapped
 * to image file names by resolveCondition.
 */
package sk.dorvedor.slideshow.weather;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

import sk.dorvedor.slideshow.utils.HttpUtils;

/**
 * MET.NO (Norwegian Meteorological Institute) locationforecast weather reader.
 */
public class MetNoReader extends WeatherReader {

    /**
     * The geocoding query asks for at most one result, in JSON. The two coordinate templates below
     * are identical, so the forecast and current views fetch the same compact timeseries and
     * differ only in how they read it.
     */
    private static final String API_GEOCODING_URL = "https://nominatim.openstreetmap.org/search?q=%s&format=jsonv2&limit=1";
    private static final String API_FORECAST_URL = "https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=%.4f&lon=%.4f";
    private static final String API_CURRENT_URL = "https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=%.4f&lon=%.4f";

    @Override
    protected WeatherModel processForecastInternal(String city) throws Exception {
        // Get lat and lon for city name
        JsonObject place = getPlace(city);
        // getAsFloat accepts either a JSON number or a numeric string for lat and lon.
        float latitude = place.get("lat").getAsFloat();
        float longitude = place.get("lon").getAsFloat();
        // We will get forecast for the city
        String weatherUrl = String.format(Locale.US, API_FORECAST_URL, latitude, longitude);

        // The URL above is formatted with Locale.US so %.4f always writes a decimal point, e.g.
        // 48.1486 rather than 48,1486 under a comma locale.
        String content = getPage(weatherUrl);

        // Parse content
        JsonObject wrapper = JsonParser.parseString(content).getAsJsonObject();

        JsonArray coordinates = wrapper.getAsJsonObject("geometry")
                .getAsJsonArray("coordinates");

        WeatherModel weatherModel = new WeatherModel();
        weatherModel.setTimestamp(System.currentTimeMillis());
        // coordinates.toString() appends the JSON text of the returned coordinate array, for
        // example [17.1077,48.1486,140].
        weatherModel.setLocation(place.get("display_name") + "; " + coordinates.toString());

        JsonArray timeseries = wrapper.getAsJsonObject("properties")
                .getAsJsonArray("timeseries");

        fillForecast(weatherModel, timeseries);

        return weatherModel;
    }

    @Override
    protected WeatherModel processCurrentInternal(String city) throws Exception {
        // Get lat and lon for city name
        JsonObject place = getPlace(city);
        float latitude = place.get("lat").getAsFloat();
        float longitude = place.get("lon").getAsFloat();
        // We will get forecast for the city
        String weatherUrl = String.format(Locale.US,API_CURRENT_URL, latitude, longitude);

        String content = getPage(weatherUrl);

        // Parse content
        JsonObject wrapper = JsonParser.parseString(content).getAsJsonObject();

        JsonArray coordinates = wrapper.getAsJsonObject("geometry")
                .getAsJsonArray("coordinates");

        WeatherModel weatherModel = new WeatherModel();
        weatherModel.setTimestamp(System.currentTimeMillis());
        weatherModel.setLocation(place.get("display_name") + "; " + coordinates.toString());

        JsonArray timeseries = wrapper.getAsJsonObject("properties").getAsJsonArray("timeseries");
        // getCurrentWeatherData chooses the entry for the present moment. Its next_1_hours summary
        // supplies the condition, and its instant air_temperature is used as both minimum and
        // maximum.
        JsonObject weatherData = getCurrentWeatherData(timeseries);

        WeatherModel.Forecast forecast = new WeatherModel.Forecast();
        forecast.setCondition(resolveCondition(
                weatherData
                        .getAsJsonObject("next_1_hours")
                        .getAsJsonObject("summary")
                        .get("symbol_code").getAsString()));
        forecast.setMinTemperature(
                weatherData.getAsJsonObject("instant").getAsJsonObject("details")
                        .get("air_temperature").getAsDouble());
        forecast.setMaxTemperature(forecast.getMinTemperature());
        forecast.setDay(new Date());
        weatherModel.addForecast(forecast);

        return weatherModel;
    }

    @Override
    protected WeatherReaderClass getClazz() {
        return WeatherReaderClass.MET_NO_LOCATIONFORECAST;
    }

    /**
     * Walks the timeseries in order and accumulates entries of the same local date into one
     * Forecast via parseForecast. A day's forecast is added to the model only when an entry from a
     * different date follows it.
     */
    private void fillForecast(WeatherModel weatherModel, JsonArray timeseries) {
        LocalDate day = null;
        WeatherModel.Forecast forecast = null;
        for (JsonElement element : timeseries) {
            JsonObject object = element.getAsJsonObject();

            // Each entry's time is converted to the system default zone before taking its date.
            // For example, 23:00Z falls on the next day in a UTC+2 zone.
            LocalDate newDay = OffsetDateTime.parse(object.getAsJsonPrimitive("time").getAsString())
                    .atZoneSameInstant(ZoneId.systemDefault()).toLocalDate();
            // A change of date commits the forecast built so far and starts a fresh one. forecast
            // is not null here, because day is only non-null after a previous iteration built a
            // forecast.
            if (day != null && !day.equals(newDay)) {
                weatherModel.addForecast(forecast);
                forecast = null;
            }
            day = newDay;

            forecast = parseForecast(forecast, object.getAsJsonObject("data"));
            // The day is reset on every entry to local midnight of its date, as epoch
            // milliseconds.
            forecast.setDay(
                    new Date(day.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()));
        }
    }

    /**
     * Walks the timeseries from the start and returns the data of the first entry whose time is
     * not before now. With entries at 10:00 and 11:00 UTC and now at 10:30 UTC, it returns the
     * 11:00 entry. An entry exactly at now is accepted because isBefore is strict.
     */
    private static JsonObject getCurrentWeatherData(JsonArray timeseries) {
        int i = 0;
        JsonObject timeData = timeseries.get(i++).getAsJsonObject();
        Instant now = Instant.now();
        while (OffsetDateTime.parse(timeData.get("time").getAsString()).toInstant()
                .isBefore(now)) {
            timeData = timeseries.get(i++).getAsJsonObject();
        }

        return timeData.getAsJsonObject("data");
    }

    /**
     * Merges one timeseries entry into the day's forecast. A null forecast starts a new one with
     * the entry's temperature as both bounds; otherwise the bounds widen, so readings 5, 3 and 7
     * give min 3 and max 7.
     */
    private WeatherModel.Forecast parseForecast(WeatherModel.Forecast forecast, JsonObject data) {
        double temperature = data.getAsJsonObject("instant")
                .getAsJsonObject("details")
                .get("air_temperature").getAsDouble();

        if (forecast == null) {
            forecast = new WeatherModel.Forecast();
            forecast.setMinTemperature(temperature);
            forecast.setMaxTemperature(temperature);
        } else {
            if (temperature < forecast.getMinTemperature()) {
                forecast.setMinTemperature(temperature);
            }
            if (temperature > forecast.getMaxTemperature()) {
                forecast.setMaxTemperature(temperature);
            }
        }

        // The condition is set once per day, from the first entry that carries a next_12_hours
        // summary, falling back to next_6_hours. Entries with neither leave it empty for a later
        // entry of the day to fill.
        if (forecast.getCondition() == null) {
            JsonObject nextXhours = data.getAsJsonObject("next_12_hours");
            if (nextXhours == null) {
                nextXhours = data.getAsJsonObject("next_6_hours");
            }
            if (nextXhours != null) {
                String condition = nextXhours
                        .getAsJsonObject("summary")
                        .get("symbol_code").getAsString();
                forecast.setCondition(resolveCondition(condition));
            }
        }

        return forecast;
    }

    /**
     * Calls HttpUtils directly instead of getPage and returns the first result object. An empty
     * result array is reported as FileNotFoundException naming the city.
     */
    private JsonObject getPlace(String city) throws IOException {
        String content = HttpUtils.getHttpPage(String.format(API_GEOCODING_URL, URLEncoder.encode(city, "UTF-8")));
        JsonArray array = JsonParser.parseString(content).getAsJsonArray();
        if (array.isEmpty()) {
            throw new FileNotFoundException("City '" + city + "' was not found");
        }
        return array.get(0).getAsJsonObject();
    }

    /**
     * Drops everything from the first underscore, so clearsky_day and clearsky_night both become
     * clearsky, then maps the base code to an image file. Unknown codes are returned in their
     * stripped form.
     */
    private String resolveCondition(String weatherCode) {
        int underscoreIndex = weatherCode.indexOf("_");
        if (underscoreIndex >= 0) {
            weatherCode = weatherCode.substring(0, underscoreIndex);
        }

        switch (weatherCode) {
            case "clearsky":
                return "01_sunny.webp";
            case "fair":
                return "02_partly_sunny.webp";
            case "partlycloudy":
                return "03_partly_cloudy.webp";
            case "cloudy":
                return "04_cloudy.webp";
            case "fog":
                return "06_fog.webp";

            // Showers with thunder share the showers image, while rain with thunder further down
            // gets the thunderstorm image.
            case "heavyrainshowers":
            case "heavyrainshowersandthunder":
            case "lightrain":
            case "lightrainandthunder":
            case "lightrainshowers":
            case "lightrainshowersandthunder":
            case "rainshowers":
            case "rainshowersandthunder":
                return "07_showers.webp";

            case "heavyrain":
            case "rain":
                return "08_rain.webp";

            case "heavysnowshowers":
            case "lightsnowshowers":
            case "lightssnowshowersandthunder":
            case "snowshowers":
            case "snowshowersandthunder":
                return "09_snow_showers.webp";

            case "heavysnow":
            case "heavysnowandthunder":
            case "heavysnowshowersandthunder":
            case "lightsnow":
            case "lightsnowandthunder":
            case "snow":
            case "snowandthunder":
                return "10_snow.webp";

            case "heavysleet":
            case "heavysleetandthunder":
            case "heavysleetshowers":
            case "heavysleetshowersandthunder":
                return "11_rain_with_snow.webp";
            case "lightsleet":
            case "lightsleetandthunder":
            case "lightsleetshowers":
            case "lightssleetshowersandthunder":
            case "sleetshowers":
            case "sleetshowersandthunder":
                return "12_freezing_showers.webp";
            case "sleet":
            case "sleetandthunder":
                return "13_freezing_rain.webp";

            case "heavyrainandthunder":
            case "rainandthunder":
                return "14_thunderstorms.webp";

            default:
                return weatherCode;
        }
    }

}
