/*
 * Lists stored notifications, each with a date, its content and, when its URL starts with "http",
 * a link that opens in the browser. onCreate runs DataCleaner's open and close, then loads the
 * list once from NotificationStore. If the list is empty it shows an empty view; otherwise it
 * attaches an adapter that reads the shared notifications field. Each resume logs the screen to
 * analytics under the Updates screen and section.
 */
package com.weltevio.bustracker.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import lib.common.core.bus.client.android.app.ui.tracking.events.screen.TrackingParams;
import lib.common.core.bus.client.android.app.ui.tracking.events.screen.TrackingScreen;
import lib.common.core.bus.client.android.app.ui.tracking.events.screen.TrackingSection;
import lib.common.core.bus.client.android.app.ui.util.helper.AnalyticsUtils;
import lib.common.core.bus.client.android.app.ui.util.helper.BrowserUtils;
import lib.common.core.bus.client.android.app.ui.util.helper.ToolbarUtils;

import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.DataCleaner;
import com.weltevio.bustracker.data.NotificationStore;
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

import nexti.android.bustaipei.R;

public class NotificationActivity extends BaseActivity {
    private List<NotificationStore.Item> notifications;

    private class NotificationAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return notifications == null ? 0 : notifications.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the item; getView reads notifications directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(NotificationActivity.this, R.layout.listitem_notification, null);
            }
            final NotificationStore.Item item = notifications.get(position);
            TextView textView = (TextView) convertView.findViewById(R.id.text_date);
            textView.setText(item.date);
            textView = (TextView) convertView.findViewById(R.id.text_content);
            textView.setText(item.content);
            textView = (TextView) convertView.findViewById(R.id.text_link);
            String url = item.url;
            // The prefix check lets both the http and https schemes through; any other value, null
            // included, hides the link.
            if (url != null && url.startsWith("http")) {
                textView.setVisibility(View.VISIBLE);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BrowserUtils.openUrl(NotificationActivity.this, item.url);
                    }
                });
            } else {
                textView.setVisibility(View.GONE);
                // Rows are recycled, so this drops the listener a previous item may have set on
                // the link view.
                textView.setOnClickListener(null);
            }
            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);
        setContentView(R.layout.activity_notification);
        ToolbarUtils.setTitleRes(this, R.string.notification_title);
        DataCleaner.getInstance().open(this).close();
        NotificationStore notificationHelper = new NotificationStore(this);
        notifications = notificationHelper.getNotifications();
        BusEmptyView emptyView = (BusEmptyView) findViewById(R.id.empty_view);
        // An empty result shows the empty view with an icon, a title and no button, and never
        // attaches an adapter; otherwise the empty view is hidden and the list is filled.
        if (notifications.size() == 0) {
            if (emptyView != null) {
                emptyView
                        .builder()
                        .setIcon(R.drawable.icon_notifications)
                        .setTitle(getString(R.string.notification_empty_title))
                        .hideButton()
                        .show();
            }
        } else {
            if (emptyView != null) {
                emptyView.hide();
            }
            ListView listView = (ListView) findViewById(R.id.list_view);
            listView.setAdapter(new NotificationAdapter());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the screen logs it again; the callback sets the
        // section on the params and returns Unit.INSTANCE as the Kotlin function type requires.
        AnalyticsUtils.logScreen(TrackingScreen.Updates, new Function1<TrackingParams, Unit>() {
            @Override
            public Unit invoke(TrackingParams params) {
                params.setSection(TrackingSection.Updates);
                return Unit.INSTANCE;
            }
        });
    }
}
