/*
 * Shows a dialog with one seek bar bounded by a caller-given minimum and maximum, echoes the
 * current value in a text view, and forwards each change to a listener. onViewCreated applies the
 * range and the starting value, then registers the dialog as the seek bar's change listener.
 * Progress events therefore arrive only after setup has passed the null-callback check.
 */
package com.alrinex.fileexplorer.filereaders.video;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.common.StringIds;
import app.common.ViewIds2;

import app.prefs.AppHelper;

public class SeekBarDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener {
    private final ValueListener callback;
    private final int initialValue;
    private final int minValue;
    private final int maxValue;

    public interface ValueListener {
        void onValueChanged(int value);
    }

    /**
     * Lets the fragment framework re-create the dialog; such an instance has no callback, so it
     * dismisses itself in onViewCreated.
     */
    public SeekBarDialog() {
        this(null, 0, 0, 0);
    }

    public SeekBarDialog(ValueListener callback, int initialValue, int minValue, int maxValue) {
        this.callback = callback;
        this.initialValue = initialValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(StringIds.seekBarDialog, container, false);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        View view = getView();
        if(view != null) {
            TextView progressText = view.findViewById(ViewIds2.valueText);
            progressText.setText(String.valueOf(progress));
        }

        this.callback.onValueChanged(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        return;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        return;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (callback == null) {
            dismiss();
            return;
        }

        // Hide the close button on TV or tablet devices
        Context context = requireContext();
        // On TV or tablet the button is hidden, but its click listener is still attached below.
        boolean isTvOrTablet = AppHelper.isTvOrTablet(context);
        ImageButton closeView = view.findViewById(ViewIds2.closeButton);

        if(isTvOrTablet)
            closeView.setVisibility(View.GONE);

        // Set click listeners
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        SeekBar seekBar = view.findViewById(ViewIds2.seekBar);
        seekBar.setMin(this.minValue);
        seekBar.setMax(this.maxValue);
        // Set after the range, which would otherwise clamp it to the default maximum of 100.
        seekBar.setProgress(this.initialValue);
        // Registered last, so setting the initial progress above does not reach the callback.
        seekBar.setOnSeekBarChangeListener(this);

        TextView progressText = view.findViewById(ViewIds2.valueText);
        // The initial value never passes through onProgressChanged, so the label is filled here
        // directly.
        progressText.setText(String.valueOf(this.initialValue));
    }
}
