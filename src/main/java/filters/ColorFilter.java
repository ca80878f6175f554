package filters;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;

/** Colour saturation from 0 (no colour) at intensity 0 to 2 at 100; 1 at 50. */
public class ColorFilter extends GpuFilter {
    public ColorFilter() {
        super(new GPUImageSaturationFilter(1.0f));
    }

    @Override
    protected void applyIntensity(int intensity) {
        ((GPUImageSaturationFilter) getFilter()).setSaturation(intensity / 50f);
    }
}
