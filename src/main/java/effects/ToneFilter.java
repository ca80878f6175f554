package effects;

import filters.GpuFilter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;

/**
 * Mid-tones through gamma: 2 (darker) at intensity 0, 1 at 50, 0.5 (lighter) at 100.
 */
public class ToneFilter extends GpuFilter {
    public ToneFilter() {
        super(new GPUImageGammaFilter(1.0f));
    }

    @Override
    protected void applyIntensity(int intensity) {
        ((GPUImageGammaFilter) getFilter()).setGamma((float) Math.pow(2, (50 - intensity) / 50.0));
    }
}
