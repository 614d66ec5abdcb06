/*
 * Lets the user pick which dictionary to use, by account, from a single-choice checked list whose
 * row 0 is a fixed in-app entry with an empty account. The choice travels back in the activity's
 * own intent as the "selected_shared_dictionary_account" extra, and that intent is what setResult
 * is given. Rows are loaded through MainActivity.loadSharedDictionaryArray, changed in place by
 * add, rename, move-up and delete actions, and written back through saveSharedDictionaryArray in
 * onStop without row 0. Every edit changes _list and then calls notifyDataSetChanged so the
 * adapter redraws.
 */
package jp.renranex.udtalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import jp.renranex.utils.SRLUtils;

public class SelectDictionaryActivity extends Activity {

    /**
     * Binds each row map's "name" value to the row text; it shows _list itself, so changes to
     * _list appear only after notifyDataSetChanged.
     */
    SimpleAdapter _adapter;
    /**
     * Row maps with "name" and "account" keys, indexed the same as list view positions; index 0 is
     * always the in-app entry once onCreate has run.
     */
    ArrayList<HashMap<String, String>> _list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_dictionary);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        _list = MainActivity.loadSharedDictionaryArray(this);
        // The in-app row's empty account makes an empty selected-account extra check row 0.
        HashMap<String, String> inAppDicItem = new HashMap<>();
        inAppDicItem.put("name", getString(R.string.content_use_in_app_dictionary));
        inAppDicItem.put("account", "");
        _list.add(0, inAppDicItem);

        _adapter = new SimpleAdapter(this, _list, android.R.layout.simple_list_item_checked, new String[]{"name"}, new int[]{android.R.id.text1});

        ListView dictionaryListView = findViewById(R.id.sharedDictionaryListView);
        // Enables the long-press menu built in onCreateContextMenu.
        registerForContextMenu(dictionaryListView);
        dictionaryListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        dictionaryListView.setAdapter(_adapter);

        // A tap writes that row's account (empty for row 0) into the intent and closes the screen
        // at once.
        dictionaryListView.setOnItemClickListener((parent, view, position, id) -> {
            HashMap<String, String> dic = _list.get(position);
            getIntent().putExtra("selected_shared_dictionary_account", dic.get("account"));
            setResult(RESULT_CANCELED, getIntent());
            finish();
        });

        updateCheckedSharedDictionary();
        // Setting the result here means leaving by back or up still returns the intent with its
        // extra unchanged.
        setResult(RESULT_CANCELED, getIntent());
    }

    /**
     * Check marks are kept by position, so this runs again after any reorder; e.g. with extra
     * "abc" and accounts ["", "xyz", "abc"], only row 2 is checked, and a missing extra (null)
     * checks no row.
     */
    void updateCheckedSharedDictionary() {
        ListView listView = findViewById(R.id.sharedDictionaryListView);
        String account = getIntent().getStringExtra("selected_shared_dictionary_account");
        for(int i = 0; i < _list.size(); i++) {
            HashMap<String, String> dic = _list.get(i);
            if(dic.get("account").equals(account)) {
                listView.setItemChecked(i, true);
            } else {
                listView.setItemChecked(i, false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Drops the in-app row 0 added in onCreate from a copy so that only shared dictionaries are
        // saved, and the screen keeps its rows when it comes back. The size guard covers an empty
        // list.
        ArrayList<HashMap<String, String>> list = new ArrayList<>(_list);
        if(list.size() != 0) {
            list.remove(0);
        }
        // Runs on every stop, so edits are kept even when the screen only goes to the background.
        MainActivity.saveSharedDictionaryArray(list, this);
    }

    /**
     * Asks for an account, then asks MainActivity.getOpenedDictionaryName for its name; null means
     * the dictionary is not open and shows an alert, otherwise the row is appended. An empty or
     * blank entry does nothing, and an account already listed is added again as a second row.
     */
    public void onClickAddSharedDictionaryButton(View view) {
        showInputTextAlert(getString(R.string.message_input_shared_dictionary_account), getString(R.string.alert_button_title_register), (inputText) -> {
            if(inputText.equals("")) {
                return;
            }

            String dicName = MainActivity.getOpenedDictionaryName(inputText);
            if(dicName != null) {
                HashMap<String, String> dic = new HashMap<>();
                dic.put("name", dicName);
                dic.put("account", inputText);
                _list.add(dic);
                _adapter.notifyDataSetChanged();
            } else {
                SRLUtils.showSimpleAlert(getString(R.string.message_dictionary_is_not_opened), this);
            }
        });
    }

    /**
     * Receives the trimmed text from OK, or "" from Cancel.
     */
    public interface InputTextDelegate {
        void onInputText(String inputText);
    }

    void showInputTextAlert(String message, String buttonTitle, InputTextDelegate delegate) {
        final EditText edittext = new EditText(this);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.app_name));
        alert.setMessage(message);

        // Set an EditText view to get user input
        alert.setView(edittext);

        // Cancel reports "", so callers cannot tell it apart from a blank entry and treat both as
        // no input.
        alert.setNeutralButton(getString(R.string.alert_button_title_cancel), (dialog, whichButton) -> delegate.onInputText(""));
        alert.setPositiveButton(buttonTitle, (dialog, whichButton) -> {
            delegate.onInputText(edittext.getText().toString().trim());
        });

        edittext.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;

        // The in-app row gets no menu, so it can never be renamed, moved or deleted.
        if(position == 0) {
            return;
        }

        menu.setHeaderTitle(getString(R.string.app_name));
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.context_rename_registerd_account);

        // Row 1 may not move up, since that would push it above the in-app row at index 0.
        if(position != 1) {
            menu.add(Menu.NONE, 2, Menu.NONE, R.string.context_order_count_up);
        }

        // Item ids 1, 2 and 3 must match the cases in onContextItemSelected.
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.context_delete_registered_account);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();


        switch (item.getItemId()) {
            case 1:
                // The new name is the input followed by the account, e.g. "Team" for account "abc"
                // becomes "Team (abc)".
                showInputTextAlert(getString(R.string.title_input_dictionary_name), getString(R.string.alert_button_title_ok), (inputText) -> {
                    // Cancel delivers an empty string
                    if(inputText.equals("")) {
                        return;
                    }
                    HashMap<String, String> dic = _list.get(adapterInfo.position);
                    dic.put("name", String.format("%s (%s)", inputText, dic.get("account")));
                    _adapter.notifyDataSetChanged();
                });
                return true;
            case 2: {
                // Removes the row and puts it back one index earlier, e.g. row 3 goes to index 2
                // and the old row 2 moves to 3; check marks are then redrawn by account.
                HashMap<String, String> dic = _list.get(adapterInfo.position);
                _list.remove(adapterInfo.position);
                _list.add(adapterInfo.position - 1, dic);
                _adapter.notifyDataSetChanged();
                updateCheckedSharedDictionary();
                return true;
            }
            case 3:
                // Whichever row is deleted, the selection falls back to the in-app row: the extra
                // becomes "" and row 0 is checked.
                _list.remove(adapterInfo.position);
                _adapter.notifyDataSetChanged();
                getIntent().putExtra("selected_shared_dictionary_account", "");
                ListView listView = findViewById(R.id.sharedDictionaryListView);
                listView.setItemChecked(0, true);
                return true;
            default:
                // Any other item id shows a toast and is passed on to the superclass.
                Toast.makeText(this, "default", Toast.LENGTH_SHORT).show();

                break;
        }
        return super.onContextItemSelected(item);
    }

}
