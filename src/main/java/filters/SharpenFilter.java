package filters;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;

/** Sharpness from -4 (blur) at intensity 0 to 4 at 100; 0 at 50. */
public class SharpenFilter extends GpuFilter {
    public SharpenFilter() {
        super(new GPUImageSharpenFilter(0.0f));
    }

    @Override
    protected void applyIntensity(int intensity) {
        ((GPUImageSharpenFilter) getFilter()).setSharpness((intensity - 50) / 12.5f);
    }
}
