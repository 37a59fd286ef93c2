/*
 * Tests of BlueWayWidget1x1 on a shadow home screen. Each test places one widget, drives it either
 * by calling onReceive directly with an action and the widget id or by clicking its real image
 * view, then reads the drawable resource on that view and the disable flag in the store.
 * ShadowHomeScreen makes partial updates apply onto the views already shown, so state from earlier
 * updates stays on the widget.
 */
package com.tools.netgel.blueway.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.tools.netgel.blueway.R;
import com.tools.netgel.blueway.services.BlueWayService;
import com.tools.netgel.blueway.utils.ActivityDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BlueWayWidget1x1Test.ShadowHomeScreen.class)
public class BlueWayWidget1x1Test {

    /** The home screen: a partial update is merged into each widget's views. */
    @Implements(AppWidgetManager.class)
    public static class ShadowHomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            for (int appWidgetId : appWidgetIds) {
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
            }
        }
    }

    private Application application;
    private ActivityDatabaseHelper store;
    private int widgetId;

    @Before
    public void placeWidget() {
        application = RuntimeEnvironment.getApplication();
        store = new ActivityDatabaseHelper(application);
        // createWidget inflates the layout as the widget's view and returns its id.
        widgetId = shadowOf(AppWidgetManager.getInstance(application)).createWidget(BlueWayWidget1x1.class, R.layout.blueway_widget_1x1);
    }

    private int image() {
        ImageView image = shadowOf(AppWidgetManager.getInstance(application)).getViewFor(widgetId).findViewById(R.id.appwidget_image);
        // The image is identified by the drawable resource it was created from.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private void send(String action) {
        // onReceive is called on a new instance, with the placed widget's id in
        // EXTRA_APPWIDGET_IDS.
        new BlueWayWidget1x1().onReceive(application, new Intent(action)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
    }

    @Test
    public void updateDrawsTheStoredFlag() {
        // A new widget shows blueway while nothing is stored.
        assertEquals(R.drawable.blueway, image());
        store.setDisableService(1);
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // A flag of 1 is drawn as blueway_widget.
        assertEquals(R.drawable.blueway_widget, image());
    }

    @Test
    public void tapSwitchesTheServiceOffAndOn() {
        // A tap turns the flag from 0 to 1, redraws the widget, shows a toast and starts
        // BlueWayService. The second tap reverses each of these.
        send(BlueWayWidget1x1.imageClickAction);
        assertEquals(1, (int) store.getDisableService());
        assertEquals(R.drawable.blueway_widget, image());
        assertEquals("BlueWay disabled", ShadowToast.getTextOfLatestToast());
        assertEquals(BlueWayService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());

        send(BlueWayWidget1x1.imageClickAction);
        assertEquals(0, (int) store.getDisableService());
        assertEquals(R.drawable.blueway, image());
        assertEquals("BlueWay enabled", ShadowToast.getTextOfLatestToast());
    }

    /** A home screen that draws the widget anew from each update keeps it tappable too. */
    @Test
    public void widgetStaysTappableAfterItsRedraws() {
        // With recreation on, every update inflates fresh views, so only what that update sets,
        // including the click handler, remains.
        shadowOf(AppWidgetManager.getInstance(application)).setAlwaysRecreateViewsDuringUpdate(true);
        tapImage();
        assertEquals(1, (int) store.getDisableService());
        send(BlueWayWidget1x1.updateAction);
        tapImage();
        assertEquals(0, (int) store.getDisableService());
    }

    private void tapImage() {
        shadowOf(AppWidgetManager.getInstance(application)).getViewFor(widgetId).findViewById(R.id.appwidget_image).performClick();
        // The click goes out as an intent, and idling delivers it to the widget.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void widgetUpdateRedrawsWhatTheServiceRead() {
        store.setDisableService(1);
        // The service is started after the flag is set, so it reads 1 before the widget's update
        // redraws.
        Robolectric.buildService(BlueWayService.class).create().startCommand(0, 1);
        send(BlueWayWidget1x1.updateAction);
        assertEquals(R.drawable.blueway_widget, image());
    }
}
