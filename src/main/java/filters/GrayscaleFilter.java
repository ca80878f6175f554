package filters;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;

/** Black and white. */
public class GrayscaleFilter extends GpuFilter {
    public GrayscaleFilter() {
        super(new GPUImageGrayscaleFilter());
    }

    @Override
    public boolean isAdjustable() {
        return false;
    }
}
