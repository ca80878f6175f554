package photo.editor.ui;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import filters.GpuFilter;

/** This class holds edit state information about an image: the crop states and filter entries
 *  to be applied to it, an assigned filter class, and the current imageWidth and imageHeight.
 */
public class EditState {
    private final List<CropState> cropStates = new ArrayList<>();  // List of active crop states to be applied
    private final List<FilterEntry> filterEntries = new ArrayList<>();  // List of the active GPUImage filter entries.
    /**
     * Applied by FilterFragment on top of the entry filters, and never stored as an entry.
     */
    private Class<GpuFilter> filterClass;

    /** Add a crop state to the list of crop states
     *
     * @param cropState The crop state to be added to the list.
     */
    public void addCropState(CropState cropState) {
        cropStates.add(cropState);
    }

    /** Add a filter entry, or update the intensity of the entry with the same filter class.
     */
    public void addFilterEntry(FilterEntry entry) {
        // Entries match by class equality. Only the first match is updated, and its name is kept.
        boolean canAdd = true;
        for (FilterEntry ee: filterEntries) {
            if (ee.getFilterClass().equals(entry.getFilterClass())) {
                ee.setIntensity(entry.getIntensity());
                canAdd = false;
                break;
            }
        }
        if (canAdd) filterEntries.add(entry);
    }

    /**
     * Returns the live list, so changes made by callers change this state.
     */
    public List<FilterEntry> getFilterEntries() {
        return filterEntries;
    }

    public List<CropState> getCropStates() {
        return cropStates;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public Class<GpuFilter> getFilterClass() {
        return filterClass;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setFilterClass(Class<GpuFilter> filterClass) {
        this.filterClass = filterClass;
    }

    /**
     * Image size after committed crops, updated by CropFragment.commitChanges and used as its
     * base.
     */
    private int imageWidth;

    private int imageHeight;

    public static class CropState {
        /**
         * Stored in image pixel coordinates. It stays null when only the angle or flip changed.
         */
        private RectF cropRect;
        private float angle;
        private boolean flipped;

        public RectF getCropRect() {
            return cropRect;
        }

        public float getAngle() {
            return angle;
        }

        public boolean isFlipped() {
            return flipped;
        }

        public void setCropRect(RectF cropRect) {
            this.cropRect = cropRect;
        }

        public void setAngle(float angle) {
            this.angle = angle;
        }

        public void setFlipped(boolean flipped) {
            this.flipped = flipped;
        }
    }

    public static class FilterEntry {
        private final Class<GpuFilter> filterClass;
        private final String name;
        /**
         * Ranges 0..100. FilterFragment treats 50 as unchanged.
         */
        private int intensity;

        public FilterEntry(Class<GpuFilter> cls, String name, int intensity) {
            this.filterClass = cls;
            this.name = name;
            this.intensity = intensity;
        }

        public int getIntensity() {
            return intensity;
        }

        public Class<GpuFilter> getFilterClass() {
            return filterClass;
        }

        public String getName() {
            return name;
        }

        public void setIntensity(int intensity) {
            this.intensity = intensity;
        }
    }
}
