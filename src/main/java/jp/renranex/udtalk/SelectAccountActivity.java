/*
 * Lists the business accounts returned by MainActivity.getBusinessLoginInfoArray, showing each
 * entry's name field. When one is tapped, its account field is stored as joined_talk_account in
 * UDTPreferences and the screen closes. The adapter and the click handler both index the static
 * _accountArray by list position. As a result, the row shown at a position and the account saved
 * for it come from the same entry.
 */
package jp.renranex.udtalk;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.renranex.utils.SRLJSONArray;
import jp.renranex.utils.SRLJSONObject;

public class SelectAccountActivity extends Activity {
    /**
     * The static field is shared by all instances and replaced on every onCreate. The adapter reads
     * _accountArray directly, never a copy.
     */
    public static SRLJSONArray _accountArray;
    private AcountListAdapter _acountListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_account);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // This is loaded before the adapter is created and attached, because every adapter method
        // reads this field directly.
        _accountArray = MainActivity.getBusinessLoginInfoArray(this);
        _acountListAdapter = new SelectAccountActivity.AcountListAdapter();
        ListView accountListView = this.findViewById(R.id.accountListView);
        accountListView.setAdapter(_acountListAdapter);
        accountListView.setOnItemClickListener((parent, view, position, id) -> {
            // The list position equals the array index, because the adapter builds row n from
            // entry n of this same array.
            SRLJSONObject accountInfo = SelectAccountActivity._accountArray.getJSONObject(position);

            UDTPreferences preferences = new UDTPreferences(SelectAccountActivity.this);
            UDTPreferences.UDTPreferencesEditor editor = preferences.edit();
            editor.putString("joined_talk_account", accountInfo.getString("account"));
            editor.commit();

            // No result intent is set, so the choice is kept only in UDTPreferences.
            SelectAccountActivity.this.finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        } else if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class AcountListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return SelectAccountActivity._accountArray.length();
        }

        @Override
        public Object getItem(int position) {
            return SelectAccountActivity._accountArray.getJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused when one is given, and row_account_list is inflated only
            // otherwise. Inflating with a null parent means the root layout parameters of the row
            // layout are not applied.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_account_list, null);
            }
            SRLJSONObject accountInfo = (SRLJSONObject)AcountListAdapter.this.getItem(position);
            TextView accountNameTextView = view.findViewById(R.id.accountNameTextView);
            accountNameTextView.setText(accountInfo.getString("name"));

            return view;
        }
    }
}
