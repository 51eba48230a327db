package sk.dorvedor.slideshow.communication.payload;

/**
 * Marker of the payloads carried in IPv8 packets; each payload has its own serialize and deserialize.
 */
public interface Payload {
}
