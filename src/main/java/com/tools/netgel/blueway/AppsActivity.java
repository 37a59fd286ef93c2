/*
 * Lets the user pick which launchable app belongs to one recognized activity. onCreate reads the
 * ActivityConfig from the intent, then runs LoadAppsTask on a one-off pool. The task gathers
 * launcher apps off the UI thread, sorts them by label and hands them to AppAdapter on the UI
 * thread. Tapping a row toggles that package as the activity's app, updating both the
 * ActivityConfig in memory and databaseHelper, then redraws the list so rows with the matching
 * package are highlighted. The back arrow broadcasts the updated ActivityConfig before finishing,
 * so a listener can refresh.
 */
package com.tools.netgel.blueway;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.tools.netgel.blueway.utils.ActivityConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppsActivity extends BaseActivity {

    /**
     * Set from the intent in onCreate and read on every row bind and click, since the adapter
     * compares each package against its app; it must be filled before the list is populated.
     */
    public ActivityConfig recognizedActivity;
    private ListView listView;
    private ProgressBar progressBar;

    /**
     * Holds one launcher entry as built by loadLaunchableApps: the application's display label,
     * package name and icon.
     */
    class AppInfo {

        private String label;
        private String packageName;
        private Drawable icon;

        AppInfo(String label, String packageName, Drawable icon) {
            this.label = label;
            this.packageName = packageName;
            this.icon = icon;
        }

        public Drawable getIcon() {

            return icon;
        }

        String getPackageName() {
            return packageName;
        }

        public String getLabel() {

            return label;
        }
    }

    /**
     * Lint's leak warning is suppressed; as an inner class the task holds the activity, and it
     * also keeps it as the context passed on to the adapter.
     */
    @SuppressLint("StaticFieldLeak")
    protected class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        private Context context;

        LoadAppsTask(Context context) {
            this.context = context;
        }

        /**
         * Runs on a worker thread: loads and sorts the apps here, then posts the adapter
         * assignment to the UI thread, because views may only be touched there.
         */
        @Override
        protected Void doInBackground(Void... params) {
            List<AppInfo> apps = loadLaunchableApps();

            // String.compareTo is case-sensitive and compares UTF-16 code units, so upper-case
            // labels come first: "Zoom" sorts before "alarm".
            Collections.sort(apps, new Comparator<AppInfo>() {
                public int compare(AppInfo a, AppInfo b) {
                    return a.getLabel().compareTo(b.getLabel());
                }
            });

            runOnUiThread(new Runnable() {
                public void run() {
                    listView.setAdapter(new AppAdapter(context, R.layout.app_item, apps));
                }
            });

            return null;
        }

        /**
         * onPostExecute already runs on the UI thread, so runOnUiThread here runs the runnable
         * straight away and hides the spinner once loading is done.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Binds AppInfo rows to the app_item layout, reusing recycled rows through AppViewHolder tags.
     * Highlighting depends on the current package in recognizedActivity, so calling
     * notifyDataSetChanged after a change restyles every visible row.
     */
    private class AppAdapter extends BaseAdapter {

        class AppViewHolder {
            LinearLayout rowLayout;
            TextView nameText;
            TextView packageText;
            ImageView iconImage;
        }

        private int layoutResId;
        private List<AppInfo> items;
        private Context context;

        AppAdapter(Context context, int layoutResId, List<AppInfo> items) {
            this.context = context;
            this.layoutResId = layoutResId;
            this.items = items;
        }

        @Override
        public AppInfo getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            Typeface tfRegular = ResourcesCompat.getFont(context, R.font.google_sans_regular);
            Typeface tfMedium = ResourcesCompat.getFont(context, R.font.google_sans_medium);

            final AppViewHolder viewHolder;
            // A new row is inflated and its child views are looked up once, then cached in the
            // tag; recycled rows reuse that holder instead of searching again.
            if (convertView == null)
            {
                LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
                convertView = layoutInflater.inflate(layoutResId, parent, false);

                viewHolder = new AppViewHolder();
                viewHolder.rowLayout = convertView.findViewById(R.id.linearLayout);
                viewHolder.nameText = convertView.findViewById(R.id.textviewAppName);
                viewHolder.packageText = convertView.findViewById(R.id.textviewPackageName);
                viewHolder.iconImage = convertView.findViewById(R.id.imageViewApp);

                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (AppViewHolder) convertView.getTag();
            }

            final AppInfo appInfo = getItem(position);

            // A fresh listener is set on every bind so it captures this row's appInfo, not the
            // entry the recycled view showed before.
            viewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the configured app clears it, setting null both in memory and in
                    // databaseHelper; tapping any other app replaces the choice. When no package
                    // is configured, equals against null is false, so the tap configures the app.
                    if (appInfo.getPackageName().equals(recognizedActivity.getApp().getPackageName())) {
                        recognizedActivity.getApp().setPackageName(null);
                        databaseHelper.setAppPackageName(recognizedActivity.getActivityType(), null);

                        showMessage(appInfo.getLabel() + " " + getResources().getString(R.string.unconfigured_app));
                    } else {
                        recognizedActivity.getApp().setPackageName(appInfo.getPackageName());
                        databaseHelper.setAppPackageName(recognizedActivity.getActivityType(), appInfo.getPackageName());

                        showMessage(appInfo.getLabel() + " " + getResources().getString(R.string.configured_app));
                    }

                    // Redraws the rows so the old selection loses its highlight and the new one
                    // gains it.
                    notifyDataSetChanged();
                }
            });

            viewHolder.nameText.setText(appInfo.getLabel());
            viewHolder.packageText.setText(appInfo.getPackageName());
            viewHolder.iconImage.setImageDrawable(appInfo.getIcon());

            // Each row is first reset to grey regular text, because a recycled view may still
            // carry the bold blue style from a row highlighted earlier.
            viewHolder.nameText.setTextColor(getResources().getColor(R.color.dark_grey));
            viewHolder.nameText.setTypeface(tfRegular, Typeface.NORMAL);

            viewHolder.packageText.setTextColor(getResources().getColor(R.color.dark_grey));
            viewHolder.packageText.setTypeface(tfRegular, Typeface.NORMAL);

            // Highlights rows whose package matches the configured one; an app with several
            // launcher activities appears several times, and all of its rows highlight together.
            if (appInfo.getPackageName().equals(recognizedActivity.getApp().getPackageName())) {
                viewHolder.nameText.setTextColor(getResources().getColor(R.color.dark_blue));
                viewHolder.nameText.setTypeface(tfMedium, Typeface.BOLD);

                viewHolder.packageText.setTextColor(getResources().getColor(R.color.dark_blue));
                viewHolder.packageText.setTypeface(tfMedium, Typeface.BOLD);
            }

            return convertView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks PackageManager for every activity matching MAIN with the LAUNCHER category and turns
     * each match into an AppInfo with its application's label, package and icon. One entry is
     * added per matching activity, not per package.
     */
    private List<AppInfo> loadLaunchableApps() {
        List<AppInfo> apps = new ArrayList<>();

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo resolveInfo : resolveInfos) {
            Drawable icon = pm.getApplicationIcon(resolveInfo.activityInfo.applicationInfo);
            String displayName = pm.getApplicationLabel(resolveInfo.activityInfo.applicationInfo).toString();
            String packageName = resolveInfo.activityInfo.applicationInfo.packageName;

            apps.add(new AppInfo(displayName, packageName, icon));
        }

        return apps;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_blue));
        }

        applySettings(language);

        recognizedActivity = (ActivityConfig) getIntent().getSerializableExtra("activityRecognized");

        ((ImageView)findViewById(R.id.appsImageView)).setColorFilter(getResources().getColor(R.color.dark_blue));

        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.dark_blue), android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView backImageView = findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentResponse = new Intent();

                // The broadcast carries the possibly changed ActivityConfig back under the same
                // extra key it arrived with, so the receiver can refresh its view of the app
                // choice.
                intentResponse.setAction(ActivityFragment.actionRefreshAppActivity);
                intentResponse.putExtra("activityRecognized", recognizedActivity);

                sendBroadcast(intentResponse);

                finish();
            }
        });

        // Dividers are removed so rows sit flush; the adapter itself is set later by LoadAppsTask.
        listView = findViewById(R.id.bluetoothPairedDeviceListView);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        LoadAppsTask loadAppsTask = new LoadAppsTask(AppsActivity.this);

        // 60 core threads, at most 80, extra idle threads end after 10 seconds, and the queue
        // holds up to 80 tasks. Only one task is submitted, so it starts at once on a core thread;
        // the pool is shut down behind it, so that thread ends once the task is done.
        LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(80);
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, workQueue);

        // executeOnExecutor runs the task on this pool rather than AsyncTask's default serial
        // executor.
        loadAppsTask.executeOnExecutor(threadPoolExecutor);
        threadPoolExecutor.shutdown();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }
}
