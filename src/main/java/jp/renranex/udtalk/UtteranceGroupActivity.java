/*
 * Shows the utterances held in the static itemList as a list, one row per entry's "command"
 * utterance, and returns a tapped row to the caller through the static selectedItem. A row is
 * drawn blue when its utterance identifier is a key in UtteranceActivity's locked-identifier map
 * and black otherwise; tapping a locked row shows a toast instead of closing. The row text size
 * comes from the "text_size" intent extra, default 20. While the activity is resumed, a receiver
 * for the lock and unlock broadcasts redraws the rows so their colours follow the current lock
 * state.
 */
package jp.renranex.udtalk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import jp.renranex.db.UtteranceObject;

public class UtteranceGroupActivity extends Activity {
	
    private UtteranceAdapter _utteranceAdapter = null;
    /**
     * Filled by other code before this screen opens; each map carries an UtteranceObject under the
     * key "command", and a null list is shown as empty.
     */
    public static ArrayList<HashMap<String, Object>> itemList = null;
    /**
     * Read by the caller after finish(); it is static because this activity returns no result
     * intent.
     */
    public static HashMap<String, Object> selectedItem = null;
    /**
     * Last toast shown, kept so the next message can cancel it first.
     */
    private Toast _toast;
    private float _textSize;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utterance_group);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        
        if (_utteranceAdapter == null){
        	_utteranceAdapter = new UtteranceAdapter();
        }
        // Stored once here and applied to every row in getView.
        _textSize = getIntent().getFloatExtra("text_size", 20);
        
        ListView listView = findViewById(R.id.utteranceListView);
        listView.setAdapter(_utteranceAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Assigned before the lock check, so tapping a locked row still replaces selectedItem
            // even though the activity stays open.
            selectedItem = itemList.get(position);
            UtteranceObject command = (UtteranceObject)selectedItem.get("command");
            
            // Lock state is read from the shared map at tap time, so a lock that arrived after the
            // row was drawn still blocks the selection.
            if (UtteranceActivity.sharedInstance().getLockedUtteranceIdentifier().containsKey(command.utteranceIdentifier)){
            	showToastMessage(getString(R.string.message_utterance_locked));
            }else {
            		finish();
            }
        });
    }
    /**
     * Cancelling the previous toast keeps rapid messages from queueing one after another.
     */
    void showToastMessage(String message){
        if (_toast != null){
            _toast.cancel();
        }
        _toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        _toast.setGravity(Gravity.CLIP_HORIZONTAL, 0, 0);
        _toast.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_utterance_group, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }else if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Reads straight from the static itemList on every call, so the list view reflects whatever
     * that list holds when it rebinds; the position doubles as the item id.
     */
    private class UtteranceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows while itemList is null lets the list attach before any data is set.
            if (itemList == null){
            	return 0;
            }
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
        	if (itemList == null){
        		return null;
        	}
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Inflates only when no recycled row is offered; otherwise the old row is rebound.
            if (view == null){
                LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_utterance_group, null);
            }
            TextView utteranceTextView = view.findViewById(R.id.utteranceTextView);

            UtteranceObject command = (UtteranceObject)itemList.get(position).get("command");
            
            utteranceTextView.setText(command.text);
            
            // Colour is recomputed on every bind, so a notifyDataSetChanged call is enough to
            // repaint lock changes.
            if (UtteranceActivity.sharedInstance().getLockedUtteranceIdentifier().containsKey(command.utteranceIdentifier)){
            	utteranceTextView.setTextColor(Color.BLUE);
            }else{
            	utteranceTextView.setTextColor(Color.BLACK);
            }
            utteranceTextView.setTextSize(_textSize);
            
            // Height in pixels, keeping short texts tappable.
            view.setMinimumHeight(100);

            return view;
        }
    }

    
    IntentFilter intentFilter;
    MyBroadcastReceiver receiver;
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // A new receiver is registered on every resume and the same instance is unregistered in
        // onPause, so lock broadcasts are only handled while the screen is in the foreground.
        receiver = new MyBroadcastReceiver();
        
        intentFilter = new IntentFilter();
        intentFilter.addAction("onReceiveLockedCommand");
        intentFilter.addAction("onReceiveUnlockedCommand");
        // API 26 and later take the export-flag overload; older versions use the two-argument
        // form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        	this.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
        }else{
        	this.registerReceiver(receiver, intentFilter);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        this.unregisterReceiver(receiver);
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
           // The intent is not inspected; either action just forces all rows to rebind and reread
           // the lock map.
           _utteranceAdapter.notifyDataSetChanged();
        }
    }
}
