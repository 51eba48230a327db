package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "GrabbersType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class GrabbersType {

    public GrabbersType() {
    }

    /**
     * The element name is download while the type is GrabberType. The list is inline and is null
     * when none are present.
     */
    @ElementList(name = "download", entry = "download", inline = true, required = false)
    private List<GrabberType> download;

    /**
     * Gets the value of the download property.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link GrabberType }
     *
     */
    public List<GrabberType> getDownload() {
        return download;
    }

    public void setDownload(
            List<GrabberType> download) {
        this.download = download;
    }

}
