/*
 * Lists in-app notifications by merging the copy cached in an ORMLite table with the latest 50
 * fetched from the server. onCreate resets the new_notifications counter, makes row taps open
 * AppNotificationDetailsActivity, and calls updateAppNotifications. That method keys the local
 * rows by id string, then in the server callback overwrites or adds each notification and saves
 * it. It sorts the merged set by descending id and shows only entries with qualify == 1. UI work
 * from the callback is posted through _handler, which sets the adapter and dismisses the loading
 * dialog.
 */
package jp.renranex.udtalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import jp.renranex.db.AppNotificationObject;
import jp.renranex.utils.SRLJSONObject;
import jp.renranex.utils.UDTServiceClient;

public class AppNotificationsActivity extends Activity {

    UDTPreferences _preferences;

    ItemAdapter _adapter;

    /**
     * Created as a field while the activity is being built, so it is bound to the main looper; the
     * server callback uses it to get back onto the UI thread.
     */
    private final Handler _handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_notifications);

        _preferences = new UDTPreferences(this);

        // 左上にアイコンとともに戻るボタンを表示
        getActionBar().setDisplayHomeAsUpEnabled(true);

        UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();
        // Opening the list counts every notification as seen, so the counter is reset before
        // anything loads.
        editor.putInt("new_notifications", 0);
        editor.commit();

        // リスト行が選択された場合の処理を設定
        ListView listView = findViewById(R.id.itemListView);
        listView.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> {
            // _adapter is only set on the list view inside the posted runnable, so rows exist to
            // tap only after it is assigned.
            final AppNotificationObject item = _adapter.getItem(position);

            Intent intent = new Intent(AppNotificationsActivity.this, AppNotificationDetailsActivity.class);
            int requestCode = R.layout.activity_app_notification_details;
            intent.putExtra("title", item.title);
            intent.putExtra("body", item.body);
            AppNotificationsActivity.this.startActivityForResult(intent, requestCode);
        });

        // お知らせを反映する
        updateAppNotifications();
    }

    /**
     * Reads up to 50 stored notifications, fetches the latest 50 from the server, and updates or
     * inserts each one. The list is filled only when the server answers with status 1; the loading
     * dialog closes on any answer.
     */
    void updateAppNotifications() {
        final Dao<AppNotificationObject, Integer> appNotificationDao = MainActivity.getAppNotificationDao(this);

        // データベースに格納している新しい方から50件を取得する
        Map<String, AppNotificationObject> itemMapObjects = new HashMap<String, AppNotificationObject>();
        try {
            QueryBuilder<AppNotificationObject, Integer> qb = appNotificationDao.queryBuilder();
            // Ordering by notificationId descending makes the limit keep the 50 newest rows.
            qb.orderBy("notificationId", false);
            qb.limit(50L);
            PreparedQuery<AppNotificationObject> pq = qb.prepare();
            List<AppNotificationObject> results = appNotificationDao.query(pq);
            for (AppNotificationObject item: results) {
                // Keys are id strings so that they match notification.getString("id") from the
                // server; a stored row and a server entry with the same id resolve to the same
                // object.
                itemMapObjects.put(item.notificationId.toString(), item);
            }
        } catch (Exception e) {
            // If the database query fails, the map stays empty and only server entries are merged.
            e.printStackTrace();
        }
        // アラートを表示
        final AlertDialog activityAlert = MainActivity.getActivityAlert(this);
        activityAlert.show();

        UDTServiceClient client = UDTServiceClient.getSharedInstance();
        client.notificationAll(50, (isSuccess, response, statusCode) -> {
            // A failed request has no response; like a refusal, it only closes the dialog.
            if (isSuccess && response.getInt("status") == 1) {
                // 新しいもの順で最新のを50件だけ取得したので、とりあえずすべてを保存
                SRLJSONObject notifications = response.getJSONObject("notifications");

                // The notifications arrive as a JSON object keyed by arbitrary keys, not as an
                // array; each value is parsed again as its own object.
                Iterator<String> keys = notifications.getObject().keys();

                // 日付
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Server date strings in this pattern are read as UTC times.
                dateFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));

                while( keys.hasNext() ) {
                    String key = keys.next();
                    SRLJSONObject notification = new SRLJSONObject(notifications.getString(key));

                    AppNotificationObject appNotification;
                    // 既存の場合は上書きもとい、更新
                    if (itemMapObjects.containsKey(notification.getString("id"))) {
                        appNotification = itemMapObjects.get(notification.getString("id"));
                    }
                    // 新規
                    else {
                        appNotification = new AppNotificationObject();
                        itemMapObjects.put(notification.getString("id"), appNotification);
                    }

                    appNotification.notificationId = notification.getInt("id");
                    appNotification.title = notification.getString("title");
                    appNotification.body = notification.getString("body");
                    appNotification.qualify = notification.getInt("qualify");

                    // 掲載開始日
                    try {
                        // If a date is missing or malformed, openDate keeps its previous value, or
                        // stays null for a new object; the same holds for closeDate below.
                        appNotification.openDate = dateFormat.parse(notification.getString("open_date"));
                    } catch (Exception e) {
                    }
                    // 掲載終了日
                    try {
                        appNotification.closeDate = dateFormat.parse(notification.getString("close_date"));
                    } catch (Exception e) {
                    }
                    // 発行日時
                    appNotification.timestamp = new Date((long)(notification.getDouble("timestamp") * 1000));


                    try {
                        // Inserts or updates each entry; a failure for one entry is logged and the
                        // loop goes on with the rest.
                        appNotificationDao.createOrUpdate(appNotification);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                final ListView itemListView = findViewById(R.id.itemListView);

                // 適用可能な条件での新しい方から50件を取得
                _adapter = new ItemAdapter(this);
                ArrayList<AppNotificationObject> items = new ArrayList<AppNotificationObject>();
                // The merged set also contains stored rows that the server no longer returned, so
                // the list can hold more than 50 entries.
                Set<String> keySet = itemMapObjects.keySet();
                for (String key: keySet) {
                    items.add(itemMapObjects.get(key));
                }
                // ID順にソート(新しい方が先頭)
                Collections.sort(items, (AppNotificationObject lhs, AppNotificationObject rhs) -> {
                    // rhs minus lhs sorts by descending id; for ids 3 and 7 the result is positive
                    // when lhs is 3, so 7 comes first.
                    return rhs.notificationId - lhs.notificationId;
                });
                for (AppNotificationObject item: items) {
                    // 適用可能な
                    if (item.qualify == 1) {
                        _adapter.add(item);
                    }
                }

                _handler.post(() -> {
                    // アラートを消す
                    activityAlert.dismiss();

                    itemListView.setAdapter(_adapter);
                });
            } else {
                // On failure or any status other than 1, only the dialog is closed, and the list
                // keeps no adapter, so it stays empty.
                _handler.post(activityAlert::dismiss);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 戻るボタンが押された
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Uses a single row type; each row shows the open date as yyyy/MM/dd in UTC (blank when it is
     * unknown) and the title.
     */
    static class ItemAdapter extends ArrayAdapter<AppNotificationObject> {
        public ItemAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public int getViewTypeCount() {
            //case文の数×ViewTypeの種類
            return 1;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            View convertView = contentView;
            int type = getItemViewType(position);
            // Only a null recycled view is inflated. With a single view type, case 0 is the only
            // branch reached, and a recycled view is reused as is.
            if ((contentView == null)) {
                switch (type) {
                    case 0:
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.row_app_notification, null);
                        break;
                }
            }
            AppNotificationObject item = getItem(position);

            TextView openDateTextView = convertView.findViewById(R.id.openDateTextView);
            TextView titleTextView = convertView.findViewById(R.id.titleTextView);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            dateFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
            openDateTextView.setText(item.openDate != null ? dateFormat.format(item.openDate) : "");

            titleTextView.setText(item.title);

            return convertView;
        }
    }
}
