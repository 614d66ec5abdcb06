/*
 * Shows the title and body of one notification, taken from the intent extras that the notification
 * list sends. The up button closes the screen. No state is kept; each launch simply shows whatever
 * extras it was given.
 */
package jp.renranex.udtalk;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

public class AppNotificationDetailsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_notification_details);

        // 左上にアイコンとともに戻るボタンを表示
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // UI パーツを取得
        TextView titleTextView = findViewById(R.id.titleTextView);
        TextView bodyTextView = findViewById(R.id.bodyTextView);

        // インテントの情報を取得
        String title = getIntent().getStringExtra("title");
        String body = getIntent().getStringExtra("body");

        // 設定
        titleTextView.setText(title);
        bodyTextView.setText(body);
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
}
