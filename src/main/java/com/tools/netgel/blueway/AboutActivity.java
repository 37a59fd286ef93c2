/*
 * Shows the about screen: on Lollipop and newer it colours the status bar dark blue. It then fills
 * the version text with a fixed version string, and the build text with a fixed millisecond
 * timestamp formatted as day, full month name and year in BaseActivity.locale.
 */
package com.tools.netgel.blueway;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        // setStatusBarColor only shows when translucent status is cleared and the window draws the
        // system bar background, so both flags are changed first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_blue));
        }

        ((TextView) findViewById(R.id.textViewVersion)).setText(getResources().getString(R.string.version) + " 4.1.0.0");
        ((TextView) findViewById(R.id.textViewBuild)).setText(getResources().getString(R.string.build) + " " + new SimpleDateFormat("d MMMM y", BaseActivity.locale).format(new Date(1626070719127L)));
    }
}
