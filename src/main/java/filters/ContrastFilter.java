package filters;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;

/** Contrast from 0 (flat grey) at intensity 0 to 2 at 100; 1 at 50. */
public class ContrastFilter extends GpuFilter {
    public ContrastFilter() {
        super(new GPUImageContrastFilter(1.0f));
    }

    @Override
    protected void applyIntensity(int intensity) {
        ((GPUImageContrastFilter) getFilter()).setContrast(intensity / 50f);
    }
}
