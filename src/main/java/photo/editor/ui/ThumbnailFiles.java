package photo.editor.ui;

import filters.GpuFilter;

/**
 * One entry of the filter list: the filter, its shown name and its intensity (0 to 100, 50 leaves
 * the image unchanged).
 */
public class ThumbnailFiles {
    private final GpuFilter filter;
    private final String name;

    public ThumbnailFiles(GpuFilter filter, String name) {
        this.filter = filter;
        this.name = name;
    }

    public GpuFilter getFilter() {
        return filter;
    }

    public String getName() {
        return name;
    }

    public int getIntensity() {
        return filter.getIntensity();
    }

    public void setIntensity(int intensity) {
        filter.setIntensity(intensity);
    }

    public boolean isAdjustable() {
        return filter.isAdjustable();
    }
}
