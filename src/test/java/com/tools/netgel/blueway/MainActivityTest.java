package com.tools.netgel.blueway;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.tools.netgel.blueway.services.BlueWayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The README's start command: opens MainActivity and prints what each activity's page shows. */
    @Test
    public void startShowsTheFiveActivities() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.viewPager);
        String[] expected = {"Vehicle", "Bicycle", "Running", "Walking", "Still"};
        for (int page = 0; page < 5; page++) {
            pager.setCurrentItem(page, false);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            TextView onOff = currentPage(main, pager).findViewById(R.id.onOffTextView);
            TextView mode = currentPage(main, pager).findViewById(R.id.bluetoothTextView);
            TextView probability = currentPage(main, pager).findViewById(R.id.probabilityTextView);
            System.out.println(onOff.getText() + " | " + mode.getText() + " | " + probability.getText());
            assertEquals(expected[page] + " off", onOff.getText().toString());
            assertEquals("Turn Bluetooth on", mode.getText().toString());
            assertEquals("75%", probability.getText().toString());
        }
        assertEquals(BlueWayService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    static android.view.View currentPage(MainActivity main, ViewPager pager) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.getView() != null && fragment.isResumed()) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page");
    }
}
