package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "AudioScheduleType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class AudioScheduleType {

    public AudioScheduleType() {
    }

    /**
     * Inline list of schedule elements with no wrapper element. Optional, so getSchedule returns
     * null when the file has none.
     */
    @ElementList(name = "schedule", entry = "schedule", inline = true, required = false)
    private List<PlaylistScheduleType> schedule;

    /**
     * Gets the value of the schedule property.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PlaylistScheduleType }
     *
     */
    public List<PlaylistScheduleType> getSchedule() {
        return schedule;
    }

    public void setSchedule(
            List<PlaylistScheduleType> schedule) {
        this.schedule = schedule;
    }

}
