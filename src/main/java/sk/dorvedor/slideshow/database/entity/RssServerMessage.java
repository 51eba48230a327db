package sk.dorvedor.slideshow.database.entity;

import java.util.Date;
import java.util.Objects;

/**
 * Hodnoty informacie zo serveru.
 */
public class RssServerMessage {

    /**
     * DB ID.
     */
    private Long id;

    /**
     * Nazov.
     */
    private String title;

    /**
     * Popis.
     */
    private String description;

    /**
     * Moment, od ktoreho sa ma zobrazovat.
     */
    private Date startWhen;

    /**
     * Moment, posledny, kedy sa ma zobrazit a potom zmazat.
     */
    private Date endWhen;

    /**
     * Prazdny konstruktor.
     */
    public RssServerMessage() {
    }

    /**
     * Konstruktor so vsetkymi datami.
     *
     * @param id          id
     * @param title       title
     * @param description description
     * @param startWhen   start when
     * @param endWhen     end when
     */
    public RssServerMessage(final Long id, final String title, final String description, final Date startWhen,
            final Date endWhen) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.startWhen = startWhen;
        this.endWhen = endWhen;
    }

    /**
     * Konstruktor so vsetkymi datami a bez DB id.
     *
     * @param title       title
     * @param description description
     * @param startWhen   start when
     * @param endWhen     end when
     */
    public RssServerMessage(final String title, final String description, final Date startWhen, final Date endWhen) {
        // The id stays null here and is set later with setId.
        this.title = title;
        this.description = description;
        this.startWhen = startWhen;
        this.endWhen = endWhen;
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public Date getEndWhen() {
        return endWhen;
    }

    public void setEndWhen(final Date endWhen) {
        this.endWhen = endWhen;
    }

    public Date getStartWhen() {
        return startWhen;
    }

    public void setStartWhen(final Date startWhen) {
        this.startWhen = startWhen;
    }

    @Override
    public int hashCode() {
        // The hash uses only the id, matching equals. All messages without an id share one hash.
        return 17 * Objects.hashCode(id);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class match is required, so an instance of a subclass is never equal to this
        // class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RssServerMessage other = (RssServerMessage) obj;
        // Equality is by id alone. Two unsaved messages (both ids null) compare equal whatever
        // their title or dates, so unsaved ones collapse into one in a set.
        return Objects.equals(this.id, other.id);
    }

    @Override
    public String toString() {
        // endWhen is printed under the label "deleteWhen", and startWhen is not printed.
        return "RssMessage{"
                + "id=" + id
                + ", title=" + title
                + ", description=" + description
                + ", deleteWhen=" + endWhen
                + '}';
    }

}
