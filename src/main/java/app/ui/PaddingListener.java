package app.ui;

/**
 * Receives the window insets that InsetsPaddingListener applied as padding.
 */
public interface PaddingListener {
    void applyInsets(int left, int top, int right, int bottom);
}
