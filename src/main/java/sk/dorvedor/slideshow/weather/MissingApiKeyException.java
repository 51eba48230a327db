/*
 * Checked exception thrown when a weather provider needs an API key that is not configured.
 * Instances come only from the provider-specific factories, and each message tells the user where
 * to get a key and to enter it in the Device settings.
 */
package sk.dorvedor.slideshow.weather;

public class MissingApiKeyException extends Exception {

    public static MissingApiKeyException forHere() {
        return new MissingApiKeyException(
                "HERE API key not found, please obtain it on https://developer.here.com/sign-up?create=Freemium-Basic&keepState=true&step=account and enter it in the Device settings");
    }

    public static MissingApiKeyException forOpenWeatherMap() {
        return new MissingApiKeyException(
                "OpenWeatherMap API key not found, please obtain it on https://home.openweathermap.org/users/sign_up and enter it in the Device settings");
    }

    private MissingApiKeyException(String message) {
        super(message);
    }

}
