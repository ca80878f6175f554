/*
 * Adds system window insets to a view's original left, right and bottom padding and forwards the
 * same insets to an optional PaddingListener. The top is left at its original padding and reported
 * as 0.
 */
package app.explorer.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.WindowInsets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.PaddingListener;

public class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {

    /**
     * Captured once at construction and stays all zero if no content view was given; each pass
     * adds to this baseline, so repeated inset passes never pile up.
     */
    @NonNull
    private final Rect initialPadding = new Rect();
    @Nullable
    private final PaddingListener paddingListener;

    public InsetsPaddingListener(@Nullable View contentView, @Nullable PaddingListener paddingListener) {
        if (contentView != null) {
            initialPadding.set(contentView.getPaddingLeft(), contentView.getPaddingTop(), contentView.getPaddingRight(), contentView.getPaddingBottom());
        }
        this.paddingListener = paddingListener;
    }

    @NonNull
    @Override
    public WindowInsets onApplyWindowInsets(@NonNull View v, @NonNull WindowInsets insets) {
        // E.g. a left padding of 8 with a left inset of 24 gives 32, and the next pass with the
        // same inset still gives 32.
        v.setPadding(initialPadding.left + insets.getSystemWindowInsetLeft(),
                initialPadding.top,
                initialPadding.right + insets.getSystemWindowInsetRight(),
                initialPadding.bottom + insets.getSystemWindowInsetBottom());
        if (paddingListener != null) {
            paddingListener.applyInsets(
                    insets.getSystemWindowInsetLeft(),
                    0,
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom()
            );
        }

        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
