package filters;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

/**
 * An editor filter: one GPUImage filter with an intensity from 0 to 100, where 50 leaves the image
 * as it is. Subclasses map the intensity to their filter's parameter in applyIntensity.
 */
public class GpuFilter extends GPUImageFilterGroup {
    private int intensity = 50;

    protected GpuFilter(GPUImageFilter filter) {
        addFilter(filter);
    }

    public int getIntensity() {
        return intensity;
    }

    public void setIntensity(int intensity) {
        this.intensity = Math.max(0, Math.min(100, intensity));
        applyIntensity(this.intensity);
    }

    /**
     * The filter the editor wraps.
     */
    protected GPUImageFilter getFilter() {
        return getFilters().get(0);
    }

    /**
     * False for filters that have no parameter, so the intensity wheel leaves them alone.
     */
    public boolean isAdjustable() {
        return true;
    }

    protected void applyIntensity(int intensity) {
    }
}
