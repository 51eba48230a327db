/*
 * Holds one storage location's path, read-only flag and free and total space, and presents it as a
 * select item whose description names the location and its space.
 */
package sk.dorvedor.slideshow.utils;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import sk.dorvedor.slideshow.SelectItem;
import sk.dorvedor.slideshow.localization.Localization;

public class StorageInfo implements SelectItem {
	private final String path;
	private final boolean readOnly;
	private final long freeSpace;
	private final long totalSpace;

	public StorageInfo(String path, boolean readOnly, long freeSpace, long totalSpace) {
		this.path = path;
		this.readOnly = readOnly;
		this.freeSpace = freeSpace;
		this.totalSpace = totalSpace;
	}

	public String getPath() {
		return path;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public long getFreeSpace() {
		return freeSpace;
	}

	public long getTotalSpace() {
		return totalSpace;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		StorageInfo that = (StorageInfo) o;
		// A null path and an empty path count as the same location, which getDesc shows as
		// internal storage. Space and the read-only flag are ignored for equality. hashCode agrees
		// with this, because null and an empty string both hash to 0 inside Objects.hash.
		if (StringUtils.isEmpty(path) && StringUtils.isEmpty(that.path)) {
			return true;
		}
		return Objects.equals(path, that.path);
	}

	@Override
	public int hashCode() {
		return Objects.hash(path);
	}

	@Override
	public String toString() {
		return path;
	}

	@Override
	public String getDesc() {
		// The space fields are printed as stored with an MB label and no conversion applied.
		return (!(path == null || path.isEmpty()) ? path : Localization.getString("internal_storage"))
				+ " (" + Localization.getString("free") + " "
				+ freeSpace + " MB " + Localization.getString("out_of")
				+ " " + totalSpace + " MB" + (readOnly ? ", readonly)" : ")");
	}
}
