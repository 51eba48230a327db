package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "FileDatasType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class FileDatasType {

    public FileDatasType() {
    }

    /**
     * Inline list of fileData elements directly under the parent. Null when absent, not an empty
     * list.
     */
    @ElementList(name = "fileData", entry = "fileData", inline = true, required = false)
    private List<FileDataType> fileData;

    /**
     * Gets the value of the fileData property.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FileDataType }
     *
     */
    public List<FileDataType> getFileData() {
        return fileData;
    }

    public void setFileData(
            List<FileDataType> fileData) {
        this.fileData = fileData;
    }

}
