/*
 * Reports the status bar height and the bottom system window inset of the wrapped activity, each
 * converted from pixels to density-independent units by dividing by the display density.
 */
package com.telvolin.plugin.android.insets;

import android.util.DisplayMetrics;
import android.view.WindowInsets;

import androidx.appcompat.app.AppCompatActivity;

public class AndroidInsets {

    private AppCompatActivity activity;

    public AndroidInsets(AppCompatActivity activity) {
        this.activity = activity;
    }

    public float getTop() {
        DisplayMetrics metrics = this.activity.getResources().getDisplayMetrics();
        float top = 0.0f;
        // Looks up the platform's status bar height dimension by name; zero means not found, so
        // top stays 0.
        int resourceId = this.activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            top = this.activity.getResources().getDimensionPixelSize(resourceId);
        }
        // Example: 63 px at density 2.625 gives 24.
        return top / metrics.density;
    }

    public float getBottom() {
        DisplayMetrics metrics = this.activity.getResources().getDisplayMetrics();
        float bottom = 0.0f;
        WindowInsets windowInsets = this.activity.getWindow().getDecorView().getRootWindowInsets();
        // Root insets are null while the decor view is not attached, leaving bottom at 0.
        if (windowInsets != null) {
            bottom = windowInsets.getSystemWindowInsetBottom();
        }
        return bottom / metrics.density;
    }
}
