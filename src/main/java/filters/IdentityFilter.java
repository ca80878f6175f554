package filters;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** Shows the image unchanged. */
public class IdentityFilter extends GpuFilter {
    public IdentityFilter() {
        super(new GPUImageFilter());
    }

    @Override
    public boolean isAdjustable() {
        return false;
    }
}
