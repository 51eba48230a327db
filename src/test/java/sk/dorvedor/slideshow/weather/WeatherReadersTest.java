/*
 * Tests the weather readers against a loopback HttpServer that answers with canned JSON in each
 * service's format. The server logs every request path and query in REQUESTS, so tests can check
 * both the URLs sent and how the replies are parsed into WeatherModel. OpenMeteoReader and
 * HereWeatherReader are subclassed to redirect getPage to that server. The hourly cache is reached
 * by reflection on getCachedWeather, and MetNoReader's timeseries handling is called directly, by
 * reflection, on built entries. The cache, request log, failure status and API key are static and
 * shared, so they are reset before each test.
 */
package sk.dorvedor.slideshow.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * The weather readers read answers in each service's own JSON format from a server on 127.0.0.1:
 * their getPage is overridden to send the service's URL there. MET Norway resolves the city by a
 * direct call to its geocoder, so its timeseries parsing is tested on such data.
 */
class WeatherReadersTest {

    /**
     * Two geocoder results with the same name, told apart only by admin1; the reader picks one by
     * the region after the comma.
     */
    private static final String SPRINGFIELDS = "{\"results\":["
            + "{\"name\":\"Springfield\",\"latitude\":39.80172,\"longitude\":-89.64371,\"country_code\":\"US\",\"country\":\"United States\",\"admin1\":\"Illinois\"},"
            + "{\"name\":\"Springfield\",\"latitude\":37.21533,\"longitude\":-93.29824,\"country_code\":\"US\",\"country\":\"United States\",\"admin1\":\"Missouri\"}],"
            + "\"generationtime_ms\":0.4}";
    /**
     * The third day is all nulls, so the parsed forecast stops after two days; code 63 maps to a
     * rain icon, while 4 has no icon and comes back as the text '4'.
     */
    private static final String OPEN_METEO_DAILY = "{\"latitude\":37.2,\"timezone\":\"America/Chicago\",\"daily\":{"
            + "\"time\":[\"2024-06-01\",\"2024-06-02\",\"2024-06-03\"],\"weather_code\":[63,4,null],"
            + "\"temperature_2m_max\":[25.1,21.0,null],\"temperature_2m_min\":[14.2,12.5,null]}}";
    /**
     * Current weather has one temperature, used as both minimum and maximum, and code 3, shown as
     * cloudy.
     */
    private static final String OPEN_METEO_CURRENT = "{\"current\":{\"time\":\"2024-06-01T12:00\",\"interval\":900,"
            + "\"temperature_2m\":18.4,\"weather_code\":3}}";
    /**
     * Temperatures come as strings; rain_early maps to the rain icon, while cw_no_report_icon has
     * no mapping and is kept as it is.
     */
    private static final String HERE_FORECAST = "{\"dailyForecasts\":{\"forecastLocation\":{\"forecast\":["
            + "{\"daylight\":\"D\",\"iconName\":\"rain_early\",\"highTemperature\":\"21.00\",\"lowTemperature\":\"12.00\",\"utcTime\":\"2024-06-01T00:00:00.000-04:00\"},"
            + "{\"daylight\":\"D\",\"iconName\":\"cw_no_report_icon\",\"highTemperature\":\"23.00\",\"lowTemperature\":\"13.00\",\"utcTime\":\"2024-06-02T00:00:00.000-04:00\"}],"
            + "\"country\":\"United States\",\"state\":\"New York\",\"city\":\"New York\",\"latitude\":40.71}},\"metric\":true}";
    /**
     * night_clear is shown with the sunny icon.
     */
    private static final String HERE_OBSERVATION = "{\"observations\":{\"location\":[{\"observation\":["
            + "{\"iconName\":\"night_clear\",\"temperature\":\"15.00\",\"utcTime\":\"2024-06-01T22:00:00.000-04:00\"}],"
            + "\"country\":\"United States\",\"city\":\"New York\"}]},\"metric\":true}";

    @TempDir
    static Path dataFolder;

    private static HttpServer server;
    /**
     * Synchronized because the server's handler thread adds to it while the test thread reads it.
     */
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    /**
     * Written by tests and read on the server thread, hence volatile; any non-zero value is sent
     * as the status of every reply, and 0 means 200.
     */
    private static volatile int failStatus;

    @BeforeAll
    static void startServiceServer() throws IOException {
        FileConstants.MAIN_PATH = dataFolder + "/";
        FileConstants.INTERNAL_PATH = dataFolder.resolve("internal") + "/";
        FileConstants.setFileConstants();
        BuildInfo.setupUserAgent(); // as the player does at start
        // Port 0 lets the system choose a free port; local() reads it back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Routes by path. /v1/search is the geocoder, where the name Atlantis gets a reply without
        // results. /v1/forecast gives the daily or the current reply, depending on the query. Any
        // other path is HereWeatherReader's report, an observation or a forecast by the product
        // parameter.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            REQUESTS.add(path + "?" + query);
            String body;
            if (path.equals("/v1/search")) {
                body = query.contains("name=Atlantis") ? "{\"generationtime_ms\":0.2}" : SPRINGFIELDS;
            } else if (path.equals("/v1/forecast")) {
                body = query.contains("daily=") ? OPEN_METEO_DAILY : OPEN_METEO_CURRENT;
            } else {
                body = query.contains("product=observation") ? HERE_OBSERVATION : HERE_FORECAST;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The canned body is sent with a failure status too.
            exchange.sendResponseHeaders(failStatus != 0 ? failStatus : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServiceServer() {
        server.stop(0);
        // The cache is static, so it is emptied for the test classes that run afterwards.
        WeatherReader.clearCache();
    }

    @BeforeEach
    void reset() {
        // Empties the static cache, so no test reuses weather read by another, and the request
        // log, so REQUESTS indexes count from this test's first request.
        WeatherReader.clearCache();
        REQUESTS.clear();
        failStatus = 0;
        // An empty key by default, the case in which HereWeatherReader refuses to read.
        UserSettings.WEATHER_API_KEY.setValue("");
    }

    /** Sends the service's https URL to the local server instead. */
    private static String local(String url) {
        return url.replaceFirst("^https://[^/]+", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static WeatherReader openMeteo() {
        // Each call makes a new reader, but the cache lives in WeatherReader, so the cache tests
        // below see reads made through other instances.
        return new OpenMeteoReader() {
            @Override
            protected String getPage(String url) throws IOException {
                return super.getPage(local(url));
            }
        };
    }

    private static WeatherReader here() {
        return new HereWeatherReader() {
            @Override
            protected String getPage(String url) throws IOException {
                return super.getPage(local(url));
            }
        };
    }

    /** The cached read that WeatherReader.getWeather does with the reader of the chosen service. */
    private static WeatherModel cached(WeatherReader reader, String city, WeatherType type) throws Exception {
        // getCachedWeather is not accessible from here, so it is called by reflection; an
        // exception it throws arrives wrapped in InvocationTargetException.
        Method method = WeatherReader.class.getDeclaredMethod("getCachedWeather", String.class, WeatherType.class);
        method.setAccessible(true);
        return (WeatherModel) method.invoke(reader, city, type);
    }

    private static Date midnight(int year, int month, int day) {
        // Forecast days are compared as Dates at local midnight in the JVM's default zone.
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void openMeteoPicksThePlaceByRegionAndReadsDailyForecastUntilNullsAndCurrentWeather() throws Exception {
        WeatherModel forecast = openMeteo().processForecastInternal("Springfield, missouri");

        // The geocoder is called first, with the name before the comma, asking for up to 10
        // results.
        assertEquals("/v1/search?name=Springfield&count=10&format=json", REQUESTS.get(0));
        // 'missouri' matches the second result's region despite its case; its coordinates are sent
        // rounded to four decimals, 37.21533 to 37.2153 and -93.29824 to -93.2982.
        assertTrue(REQUESTS.get(1).startsWith("/v1/forecast?latitude=37.2153&longitude=-93.2982&daily="), REQUESTS.get(1));
        // The location is built from the result's name and country, not its region.
        assertEquals("Springfield, United States", forecast.getLocation());
        assertEquals(2, forecast.getForecast().size());
        WeatherModel.Forecast first = forecast.getForecast().get(0);
        assertEquals(midnight(2024, 6, 1), first.getDay());
        assertEquals("08_rain.webp", first.getCondition());
        assertEquals(14.2, first.getMinTemperature());
        assertEquals(25.1, first.getMaxTemperature());
        assertEquals("4", forecast.getForecast().get(1).getCondition());

        // An area matching no result takes the first one
        WeatherModel current = openMeteo().processCurrentInternal("Springfield, Narnia");
        // Request 2 is the second search; request 3 uses the Illinois result's coordinates,
        // 39.80172 and -89.64371, rounded to four decimals.
        assertTrue(REQUESTS.get(3).startsWith("/v1/forecast?latitude=39.8017&longitude=-89.6437&current="), REQUESTS.get(3));
        WeatherModel.Forecast now = current.getForecast().get(0);
        assertEquals("04_cloudy.webp", now.getCondition());
        assertEquals(18.4, now.getMinTemperature());
        assertEquals(18.4, now.getMaxTemperature());

        // A geocoder reply without results fails with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> openMeteo().processForecastInternal("Atlantis"));
    }

    @Test
    void hereSendsKeyOrIdAndCodeAndReadsForecastAndObservation() throws Exception {
        // A key in the form id:code is split into app_id and app_code.
        UserSettings.WEATHER_API_KEY.setValue("myid:mycode");
        WeatherModel forecast = here().processForecastInternal("New York");
        // The space in the city name is sent as +.
        assertEquals("/weather/1.0/report.json?product=forecast_7days_simple&name=New+York&app_id=myid&app_code=mycode",
                REQUESTS.get(0));
        assertEquals("New York, United States", forecast.getLocation());
        assertEquals(2, forecast.getForecast().size());
        WeatherModel.Forecast first = forecast.getForecast().get(0);
        assertEquals(midnight(2024, 6, 1), first.getDay());
        assertEquals("08_rain.webp", first.getCondition());
        // The string temperatures 12.00 and 21.00 are read as numbers.
        assertEquals(12.0, first.getMinTemperature());
        assertEquals(21.0, first.getMaxTemperature());
        assertEquals("cw_no_report_icon", forecast.getForecast().get(1).getCondition());

        UserSettings.WEATHER_API_KEY.setValue("secret");
        WeatherModel current = here().processCurrentInternal("New York");
        // A key without a colon is sent whole as apiKey.
        assertEquals("/weather/1.0/report.json?product=observation&name=New+York&apiKey=secret", REQUESTS.get(1));
        assertEquals(1, current.getForecast().size());
        assertEquals("01_sunny.webp", current.getForecast().get(0).getCondition());
        // An observation has one temperature, also given as the maximum.
        assertEquals(15.0, current.getForecast().get(0).getMaxTemperature());
    }

    @Test
    void missingHereKeyGivesNoWeatherAndThePanelsDefaultTextShowsDayAndTemperatures() throws Exception {
        // Without a key the reader throws before any request is made.
        assertThrows(MissingApiKeyException.class, () -> here().processCurrentInternal("New York"));
        UserSettings.WEATHER_CLASS.setValue(WeatherReaderClass.HERE_DESTINATION_WEATHER);
        try {
            // Through getWeather, the same failure gives null instead of an exception; finally
            // restores the service for the tests that follow, since the setting is static.
            assertNull(WeatherReader.getWeather("New York", WeatherType.FORECAST));
        } finally {
            UserSettings.WEATHER_CLASS.setValue(WeatherReaderClass.OPEN_METEO);
        }
        // Neither read reached the server.
        assertTrue(REQUESTS.isEmpty());

        // Applied as WeatherPanel does: the date pattern first, then String.format
        Date monday = midnight(2024, 6, 3);
        // The default text is a date pattern whose quoted literals carry format specifiers:
        // formatted for a Monday, it keeps those specifiers, and String.format then fills them
        // with 12.4 and 20.6 as 12 and 21.
        String text = new SimpleDateFormat(WeatherReader.getDefaultWeatherText(false), Locale.ENGLISH).format(monday);
        assertEquals("Mon 12 / 21 °C", String.format(Locale.ENGLISH, text, 12.4, 20.6));
        // The Fahrenheit variant ends in the unit, followed by the quote that closes a literal
        // part of the pattern.
        assertTrue(WeatherReader.getDefaultWeatherText(true).endsWith("°F'"));
    }

    @Test
    void weatherIsReusedWithinTheHourPerServiceTypeAndCityAndAFailedReadShowsTheOldOne() throws Exception {
        // A forecast read costs two requests, geocoder and forecast; the same service, type and
        // city again returns the same model with no request.
        WeatherModel model = cached(openMeteo(), "Springfield", WeatherType.FORECAST);
        assertSame(model, cached(openMeteo(), "Springfield", WeatherType.FORECAST));
        assertEquals(2, REQUESTS.size());
        cached(openMeteo(), "Springfield", WeatherType.CURRENT);
        cached(openMeteo(), "Springfield, Missouri", WeatherType.FORECAST);
        UserSettings.WEATHER_API_KEY.setValue("secret");
        cached(here(), "Springfield", WeatherType.FORECAST);
        // CURRENT adds 2, a different city string adds 2 though it names the same place, and
        // HereWeatherReader adds 1: 2 + 2 + 2 + 1 = 7.
        assertEquals(7, REQUESTS.size());

        // An hour later it is read again
        model.setTimestamp(System.currentTimeMillis() - WeatherReader.CACHE_VALIDITY - 1);
        WeatherModel fresh = cached(openMeteo(), "Springfield", WeatherType.FORECAST);
        assertNotSame(model, fresh);
        assertEquals(9, REQUESTS.size());

        // A failed read shows the old weather
        fresh.setTimestamp(System.currentTimeMillis() - WeatherReader.CACHE_VALIDITY - 1);
        failStatus = 503;
        // With every reply failing, only the geocoder request is made (10 in all), and the stale
        // model is still returned.
        assertSame(fresh, cached(openMeteo(), "Springfield", WeatherType.FORECAST));
        assertEquals(10, REQUESTS.size());
        failStatus = 0;

        WeatherReader.clearCache();
        // After clearCache nothing old is left to show, so a full read of two requests follows, 12
        // in all.
        assertNotSame(fresh, cached(openMeteo(), "Springfield", WeatherType.FORECAST));
        assertEquals(12, REQUESTS.size());
    }

    @Test
    void metNoTimeseriesIsFoldedIntoLocalDaysAndCurrentIsTheFirstEntryNotBeforeNow() throws Exception {
        LocalDate day1 = LocalDate.of(2024, 6, 1);
        JsonArray timeseries = new JsonArray();
        // Day 1 has temperatures 12, 20 and 9 and a rain symbol on its first entry; day 2 has 5
        // and 14; day 3 has only a midnight entry.
        timeseries.add(metNoEntry(day1.atTime(10, 0), 12, null, "rain"));
        timeseries.add(metNoEntry(day1.atTime(16, 0), 20, "clearsky_day", null));
        timeseries.add(metNoEntry(day1.atTime(23, 0), 9, null, null));
        timeseries.add(metNoEntry(day1.plusDays(1).atTime(4, 0), 5, null, null));
        timeseries.add(metNoEntry(day1.plusDays(1).atTime(10, 0), 14, "partlycloudy_night", null));
        timeseries.add(metNoEntry(day1.plusDays(2).atTime(0, 0), 8, "fog", null));

        WeatherModel model = new WeatherModel();
        Method fill = MetNoReader.class.getDeclaredMethod("fillForecast", WeatherModel.class, JsonArray.class);
        fill.setAccessible(true);
        fill.invoke(new MetNoReader(), model, timeseries);

        // Only two days come out; the day holding just the midnight entry is not among them.
        assertEquals(2, model.getForecast().size());
        WeatherModel.Forecast first = model.getForecast().get(0);
        assertEquals(midnight(2024, 6, 1), first.getDay());
        // The rain of the 10:00 entry wins over the clearsky_day of the 16:00 entry.
        assertEquals("08_rain.webp", first.getCondition());
        // Minimum and maximum are taken over all of the day's entries: 9 and 20.
        assertEquals(9.0, first.getMinTemperature());
        assertEquals(20.0, first.getMaxTemperature());
        WeatherModel.Forecast second = model.getForecast().get(1);
        // The night symbol partlycloudy_night still maps to the partly cloudy icon.
        assertEquals("03_partly_cloudy.webp", second.getCondition());
        assertEquals(5.0, second.getMinTemperature());
        assertEquals(14.0, second.getMaxTemperature());

        JsonArray nowSeries = new JsonArray();
        LocalDateTime now = LocalDateTime.now();
        // The entry from an hour ago is skipped, so the first entry not before now, with
        // temperature 2, is returned.
        nowSeries.add(metNoEntry(now.minusHours(1), 1, null, null));
        nowSeries.add(metNoEntry(now.plusHours(1), 2, null, null));
        Method current = MetNoReader.class.getDeclaredMethod("getCurrentWeatherData", JsonArray.class);
        current.setAccessible(true);
        // getCurrentWeatherData is static, hence the null target.
        JsonObject data = (JsonObject) current.invoke(null, nowSeries);
        assertEquals(2, data.getAsJsonObject("instant").getAsJsonObject("details").get("air_temperature").getAsInt());
    }

    /** One entry of a locationforecast/2.0/compact timeseries. */
    private static JsonObject metNoEntry(LocalDateTime localTime, double temperature, String next12, String next6) {
        // The local time is turned into an instant in the JVM's zone and written as an ISO string
        // in UTC.
        String time = localTime.atZone(ZoneId.systemDefault()).toInstant().toString();
        // An air pressure field is included besides the temperature; the builder closes details
        // and instant, and the string on the last line closes data and the entry.
        StringBuilder data = new StringBuilder("{\"instant\":{\"details\":{\"air_pressure_at_sea_level\":1012.3,\"air_temperature\":")
                .append(temperature).append("}}");
        if (next12 != null) {
            data.append(",\"next_12_hours\":{\"summary\":{\"symbol_code\":\"").append(next12).append("\"}}");
        }
        if (next6 != null) {
            // next_6_hours also carries an empty details object.
            data.append(",\"next_6_hours\":{\"summary\":{\"symbol_code\":\"").append(next6).append("\"},\"details\":{}}");
        }
        return JsonParser.parseString("{\"time\":\"" + time + "\",\"data\":" + data + "}}").getAsJsonObject();
    }
}
