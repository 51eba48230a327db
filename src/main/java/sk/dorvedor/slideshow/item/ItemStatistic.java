/*
 * Record of one showing of a slideshow item, turned into JSON for MQTT reporting and for the
 * temporary spool file, and parsed back from that file.
 */
package sk.dorvedor.slideshow.item;

/**
 * Holds statistic data of one slideshow item.
 */
public class ItemStatistic {

    /**
     * Item name, the same string ItemCounter uses as its counter key.
     */
    private String item;
    /**
     * Start of the showing in epoch milliseconds, converted from the system time zone.
     */
    private long started;
    /**
     * Visible duration of the showing in milliseconds.
     */
    private int length;
    /**
     * The face fields are boxed so they can stay null, but ItemCounter sets all three on every
     * record it builds.
     */
    private Float facesAverage;
    private Integer facesUnique;
    private Integer facesUniqueNew;
    /**
     * Optional detail passed to ItemCounter.addItem; it may be null.
     */
    private String detail;

    public ItemStatistic(String item, long started, int length) {
        this.item = item;
        this.started = started;
        this.length = length;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public long getStarted() {
        return started;
    }

    public void setStarted(long started) {
        this.started = started;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public Float getFacesAverage() {
        return facesAverage;
    }

    public void setFacesAverage(Float facesAverage) {
        this.facesAverage = facesAverage;
    }

    public Integer getFacesUnique() {
        return facesUnique;
    }

    public void setFacesUnique(Integer facesUnique) {
        this.facesUnique = facesUnique;
    }

    public Integer getFacesUniqueNew() {
        return facesUniqueNew;
    }

    public void setFacesUniqueNew(Integer facesUniqueNew) {
        this.facesUniqueNew = facesUniqueNew;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
