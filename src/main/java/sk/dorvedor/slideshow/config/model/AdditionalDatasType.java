package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "AdditionalDatasType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class AdditionalDatasType {

    public AdditionalDatasType() {
    }

    /**
     * Inline list: each data element sits directly under the parent with no wrapper. Optional, so
     * getData returns null when none is present.
     */
    @ElementList(name = "data", entry = "data", inline = true, required = false)
    private List<AdditionalDataType> data;

    /**
     * Gets the value of the data property.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AdditionalDataType }
     *
     */
    public List<AdditionalDataType> getData() {
        return data;
    }

    public void setData(
            List<AdditionalDataType> data) {
        this.data = data;
    }

}
