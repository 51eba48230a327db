/*
 * A checked exception that carries only a message, so every caller that reads setup.csv must catch
 * it or declare it.
 */
package sk.dorvedor.slideshow.csv;

/**
 * Thrown while reading setup.csv when the folder or archive must not be processed at all, for
 * example when the :VALID command says the content is not valid at this time.
 */
public class DontProcessException extends Exception {

    public DontProcessException(String message) {
        super(message);
    }
}
