/*
 * Each constant pairs a display name, which getDesc returns for the setting's choice list, with a
 * constructor reference. createReader calls that constructor on every call, so each caller gets a
 * new reader rather than a shared one.
 */
package sk.dorvedor.slideshow.weather;

import java.util.function.Supplier;

import sk.dorvedor.slideshow.SelectItem;

/**
 * Weather services the player can read, chosen by the setting WEATHER_CLASS. Only HERE needs an
 * API key (WEATHER_API_KEY).
 */
public enum WeatherReaderClass implements SelectItem {
    OPEN_METEO("Open-Meteo", OpenMeteoReader::new),
    MET_NO_LOCATIONFORECAST("MET Norway Locationforecast", MetNoReader::new),
    HERE_DESTINATION_WEATHER("HERE Destination Weather", HereWeatherReader::new);

    private final String desc;
    /**
     * Kept as a method reference, so no reader is built until createReader is called.
     */
    private final Supplier<WeatherReader> factory;

    WeatherReaderClass(String desc, Supplier<WeatherReader> factory) {
        this.desc = desc;
        this.factory = factory;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    /**
     * Creates a new reader of this service.
     */
    public WeatherReader createReader() {
        return factory.get();
    }
}
