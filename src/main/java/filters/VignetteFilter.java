package filters;

import android.graphics.PointF;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;

/**
 * Darkens the corners. Up to intensity 50 nothing is darkened; above it the dark border grows
 * until, at 100, it starts at 0.3 of the way from the center.
 */
public class VignetteFilter extends GpuFilter {
    public VignetteFilter() {
        super(new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[]{0f, 0f, 0f}, 0.8f, 1.3f));
    }

    @Override
    protected void applyIntensity(int intensity) {
        float strength = Math.max(0, intensity - 50) / 50f;
        float start = 0.8f - 0.5f * strength;
        GPUImageVignetteFilter filter = (GPUImageVignetteFilter) getFilter();
        filter.setVignetteStart(start);
        filter.setVignetteEnd(start + 0.5f);
    }
}
