package effects;

import filters.GpuFilter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;

/** Exposure from -2 stops at intensity 0 to +2 at 100; 0 at 50. */
public class ExposureFilter extends GpuFilter {
    public ExposureFilter() {
        super(new GPUImageExposureFilter(0.0f));
    }

    @Override
    protected void applyIntensity(int intensity) {
        ((GPUImageExposureFilter) getFilter()).setExposure((intensity - 50) / 25f);
    }
}
