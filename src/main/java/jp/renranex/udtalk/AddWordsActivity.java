/*
 * Shows a user-maintained word list (written form plus spoken reading) that is stored as a JSON
 * array in the private file words.txt. onCreate loads the file into _list, which backs the
 * two-line list adapter. Tapping a row or the add button opens EditWordActivity, and
 * onActivityResult writes the returned pair back into _list, using the position extra to tell an
 * edit from a new word. Every change goes through saveRegisteredWords, which rewrites the whole
 * file and sets the words_modified preference; edits also start an immediate upload through
 * MainActivity. A selectedText extra, if present, opens the editor once, prefilled with that text.
 */
package jp.renranex.udtalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.renranex.utils.RTAKanjiKanaTranslator;
import jp.renranex.utils.SRLJSONArray;
import jp.renranex.utils.SRLJSONObject;

public class AddWordsActivity extends Activity {

    /**
     * Each map holds the keys writtenForm and spokenForm. The list order is the row order in the
     * view, and the index is what edit requests and deletes use as position.
     */
    List<Map<String, String>> _list;
    SimpleAdapter _adapter;
    UDTPreferences _preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_words);

        _preferences = new UDTPreferences(this);

        // 左上にアイコンとともに戻るボタンを表示
        getActionBar().setDisplayHomeAsUpEnabled(true);

        _list = new ArrayList<Map<String, String>>();

        // Maps writtenForm to the first text line and spokenForm to the second. The adapter reads
        // _list directly, so changes to _list only show after notifyDataSetChanged.
        _adapter = new SimpleAdapter(this, _list, android.R.layout.simple_list_item_2, new String[]{"writtenForm", "spokenForm"}, new int[]{android.R.id.text1, android.R.id.text2});
        ListView listView = findViewById(R.id.wordListView);
        listView.setAdapter(_adapter);
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            Intent intent = new Intent(AddWordsActivity.this, EditWordActivity.class);
            // The layout id doubles as the request code, and onActivityResult matches on it.
            int requestCode = R.layout.activity_edit_word;
            Map<String, String> map = _list.get(position);
            intent.putExtra("writtenForm", map.get("writtenForm"));
            intent.putExtra("spokenForm", map.get("spokenForm"));
            // Passing the row index marks this as an edit of an existing word; new-word requests
            // omit it, so their result comes back with the default -1.
            intent.putExtra("position", position);
            startActivityForResult(intent, requestCode);
        });

        // ファイルを読み込む
        try (FileInputStream is = openFileInput("words.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {

            // Lines are joined without separators and the whole text is parsed as one JSON string,
            // which is enough because saveRegisteredWords writes it as a single line.
            StringBuilder sb = new StringBuilder();

            for (String line; (line = reader.readLine()) != null; ) {
                // StringBuilder に追加
                sb.append(line);
            }

            SRLJSONArray jsonArray = new SRLJSONArray(sb.toString());
             for (int i = 0; i < jsonArray.length(); i++) {
                SRLJSONObject jsonObject = jsonArray.getJSONObject(i);
                Map<String, String> map = new HashMap<String, String>();
                 // 書き言葉
                map.put("writtenForm", jsonObject.getString("writtenForm"));
                 // 読みあげ
                String spokenForm = jsonObject.getString("spokenForm");
                // An entry without spokenForm gets no key, so the second line of its row stays
                // empty.
                if (spokenForm != null) {
                    map.put("spokenForm", spokenForm);
                }
                _list.add(map);
            }

            _adapter.notifyDataSetChanged();
        } catch (IOException e) {
            // On first run words.txt does not exist, so openFileInput throws FileNotFoundException
            // (an IOException) and the list simply starts empty.
            e.printStackTrace();
        }

        registerForContextMenu(listView);

        // 選択テキストがあれば新しい単語として追加する
        String selectedText = getIntent().getStringExtra("selectedText");
        // onClickEditWordButton reads the same extra. Overwriting it with an empty string
        // afterwards makes later presses of the add button open a blank editor.
        if (selectedText != null && ! selectedText.equals("")) {
            // 文字列がある場合のみ処理
            onClickEditWordButton(null);
            // すでに使ったので消す
            getIntent().putExtra("selectedText", "");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 戻るボタンが押された
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from the layout button with a view and from onCreate with null; v is not used. It
     * prefills the editor with the selected text and its ja-JP reading, and sends no position, so
     * the result is treated as a new word.
     */
    public void onClickEditWordButton(View v) {
        // 新規に単語を追加
        Intent intent = new Intent(AddWordsActivity.this, EditWordActivity.class);
        int requestCode = R.layout.activity_edit_word;
        // 選択テキストを使う
        String selectedText = getIntent().getStringExtra("selectedText");
        if (selectedText != null && ! selectedText.equals("")) {
            intent.putExtra("writtenForm", selectedText);
            intent.putExtra("spokenForm", RTAKanjiKanaTranslator.convertToReading(selectedText, "ja-JP"));
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 別画面からの戻り値を処理する
        if (requestCode == R.layout.activity_edit_word) {
            if (resultCode == RESULT_OK) {
                String writtenForm = data.getStringExtra("writtenForm");
                String spokenForm = data.getStringExtra("spokenForm");
                // -1 means the editor got no position, i.e. a new word to append.
                int position = data.getIntExtra("position", -1);

                // An empty written form discards the result: nothing is added, saved or uploaded.
                if (! writtenForm.isEmpty()) {
                    // positionが0以上の場合は既存単語なので上書き
                    if (position < 0) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("writtenForm", writtenForm);
                        map.put("spokenForm", spokenForm);
                        _list.add(map);
                    }
                    else {
                        // The existing map is changed in place, so the row updates on the next
                        // notify without replacing the entry.
                        Map<String, String> map = _list.get(position);
                        map.put("writtenForm", writtenForm);
                        map.put("spokenForm", spokenForm);
                    }
                    _adapter.notifyDataSetChanged();
                    // The file and the words_modified flag are updated before the upload is
                    // started.
                    saveRegisteredWords();
                    // サーバに直ちにアップロード
                    MainActivity.uploadProfileWords(AddWordsActivity.this);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Serialises all of _list, in order, into a JSON array and overwrites words.txt in
     * MODE_PRIVATE. Every edit or delete is therefore persisted by rewriting the file, never by
     * appending. words_modified is then set to true, whether or not the write succeeded.
     */
    void saveRegisteredWords() {
        // 保存する
        SRLJSONArray jsonArray = new SRLJSONArray();
        for (int i = 0; i < _list.size(); i++) {
            Map<String, String> map = _list.get(i);
            SRLJSONObject jsonObject = new SRLJSONObject();
            // spokenForm can be null for entries loaded without one; it is passed on as is.
            jsonObject.put("writtenForm", map.get("writtenForm"));
            jsonObject.put("spokenForm", map.get("spokenForm"));
            jsonArray.put(jsonObject.getObject());
        }

        // ファイルを書き込む
        try {
            FileOutputStream os = openFileOutput("words.txt", MODE_PRIVATE);
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));

            writer.append(jsonArray.toString());
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // アップロードフラグを立てる
        UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();
        editor.putBoolean("words_modified", true);
        editor.commit();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(getString(R.string.app_name));
        // Item id 1 is the delete action that onContextItemSelected handles.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.context_delete_word);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info position is the long-pressed row, which equals the index in _list because
        // the adapter is backed by that list.
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case 1:
                _list.remove(adapterMenuInfo.position);
                _adapter.notifyDataSetChanged();
                // A delete saves the file and sets the modified flag but, unlike an edit, does not
                // call the upload.
                saveRegisteredWords();
                return true;
            default:
                Toast.makeText(AddWordsActivity.this, "default", Toast.LENGTH_SHORT).show();
                return super.onContextItemSelected(item);
        }
    }
}
