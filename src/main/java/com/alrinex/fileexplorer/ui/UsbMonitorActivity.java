/*
 * Turns a launch into an ACTION_USB_DEVICE_ATTACHED intent for MainActivity, then finishes so this
 * activity does not stay in the back stack.
 */
package com.alrinex.fileexplorer.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.about.MainActivity;

public class UsbMonitorActivity extends AppCompatActivity {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // forward the attach event to the main screen
        Intent intent = new Intent("com.alrinex.owlfiles.ACTION_USB_DEVICE_ATTACHED");

        // SINGLE_TOP delivers the intent to a MainActivity already on top through onNewIntent
        // instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.setClass(this, MainActivity.class);

        startActivity(intent);
        finish();
    }
}
