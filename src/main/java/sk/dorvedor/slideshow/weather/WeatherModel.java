/*
 * Holds one location's weather as filled in by a reader: a fetch time, a location label and an
 * ordered list of per-day Forecast objects. Readers create it, set the timestamp and location and
 * call addForecast in day order. WeatherReader then caches it and uses the timestamp to decide
 * when it is too old.
 */
package sk.dorvedor.slideshow.weather;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Weather of one location as read by a {@link WeatherReader}: one forecast per day, or a single
 * one for the current weather.
 */
public class WeatherModel {

    /**
     * Time the weather was fetched, in milliseconds since the epoch.
     */
    private long timestamp;

    /**
     * Location as reported by the weather service.
     */
    private String location;

    /**
     * Forecasts in the order of days, the first one being today.
     */
    private final List<Forecast> forecast = new ArrayList<>();

    /**
     * WeatherReader subtracts this from the current time and compares the result with
     * CACHE_VALIDITY.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Returns the live list, not a copy, so changes made through it reach the model held in the
     * shared cache.
     */
    public List<Forecast> getForecast() {
        return forecast;
    }

    /**
     * Forecasts must be added in day order, because the list order is the only thing that marks
     * the days.
     */
    public void addForecast(Forecast forecast) {
        this.forecast.add(forecast);
    }

    @Override
    public String toString() {
        // Written to the debug log after each fetch.
        return "WeatherModel{location=" + location + ", timestamp=" + timestamp + ", forecast=" + forecast + '}';
    }

    /**
     * Weather of one day. Temperatures are in degrees Celsius; the condition is the file name of
     * its icon (e.g. "01_sunny.webp"), or the service's own code when it has no icon.
     */
    public static class Forecast {

        /**
         * Start of the day for forecasts; the moment of the request for current weather.
         */
        private Date day;
        private String condition;
        /**
         * For current weather min and max are equal.
         */
        private double minTemperature;
        private double maxTemperature;

        public Date getDay() {
            return day;
        }

        public void setDay(Date day) {
            this.day = day;
        }

        public String getCondition() {
            return condition;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        public double getMinTemperature() {
            return minTemperature;
        }

        public void setMinTemperature(double minTemperature) {
            this.minTemperature = minTemperature;
        }

        public double getMaxTemperature() {
            return maxTemperature;
        }

        public void setMaxTemperature(double maxTemperature) {
            this.maxTemperature = maxTemperature;
        }

        @Override
        public String toString() {
            // Date prints in the JVM's default time zone.
            return "Forecast{day=" + day + ", condition=" + condition + ", min=" + minTemperature
                    + ", max=" + maxTemperature + '}';
        }
    }
}
