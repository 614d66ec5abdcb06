package jp.renranex.udtalk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.renranex.utils.SRLJSONObject;
import jp.renranex.utils.SRLUtils;

/**
 * Lists recorded audio files from the audioFiles folder under the app's external files directory,
 * in descending name order, and opens AudioPlayerActivity for a tapped file. The options menu can
 * share every file through a chooser using FileProvider URIs, unless the business login disables
 * mail sending. It can also delete the whole folder after a confirmation. _fileNameList backs the
 * adapter, so loadFileNameList clears and refills it in place and callers then notify the adapter;
 * this happens after a delete and whenever the player returns.
 */
public class AudioFilesActivity extends Activity {

    /**
     * Each entry has fileName and a date that is always empty, shown as the two lines of a row.
     */
    ArrayList<HashMap<String, Object>> _fileNameList;
    SimpleAdapter _adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_files);

        // 左上にアイコンとともに戻るボタンを表示
        getActionBar().setDisplayHomeAsUpEnabled(true);

        _fileNameList = new ArrayList<HashMap<String, Object>>();
        loadFileNameList();

        _adapter = new SimpleAdapter(AudioFilesActivity.this, _fileNameList, android.R.layout.simple_list_item_2, new String[]{"fileName", "date"}, new int[]{android.R.id.text1, android.R.id.text2});
        ListView listView = findViewById(R.id.audioFileListView);
        listView.setAdapter(_adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, Object> map = _fileNameList.get(position);
                Intent intent = new Intent(AudioFilesActivity.this, AudioPlayerActivity.class);
                int requestCode = R.layout.activity_audio_player;
                // Only the bare file name is passed, not a path.
                intent.putExtra("fileName", (String) map.get("fileName"));
                startActivityForResult(intent, requestCode);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // メニューが選択された
        int id = item.getItemId();
        if (id == R.id.action_share_all) {
            {
                SRLJSONObject businessLoginInfo = MainActivity.getCurrentBusinessLoginInfo(this);

                // ビジネスプランの場合、ローカル上の機能制限を設ける
                // メールなどのアプリに渡す場合は行わないようにする
                if (businessLoginInfo != null && businessLoginInfo.getBoolean("SendMailDisabled")) {
                    // メール送信などは不許可
                    SRLUtils.showSimpleAlert(getString(R.string.message_not_allow_sharing), AudioFilesActivity.this);
                    return true;
                }

                // Uriとして追加するリスト
                ArrayList<Uri> uris = new ArrayList<>();

                // 音声ファイルをメールなどのアプリと共有する
                String dirName = getExternalFilesDir(null) + "/audioFiles";
                File dir = new File(dirName);
                // File.list returns null when the folder does not exist; in that case nothing is
                // shared and no chooser appears.
                String[] files = dir.list();

                if (files != null) {
                    for (String file : files) {
                        // Uriの取得
                        Uri uri = FileProvider.getUriForFile(
                                AudioFilesActivity.this, "jp.renranex.udtalk.provider", new File(String.format("%s/%s", dirName, file)));

                        uris.add(uri);
                    }

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    // 音声ファイル情報を添付ファイルとして渡す
                    intent.setType("audio/mpeg");
                    // 複数ある場合はまとめて送る
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                    // VMポリシーを既定の状態に戻す
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());

                    startActivity(Intent.createChooser(intent, getString(R.string.action_share_audio_file)));
                }
            }
        } else if (id == R.id.action_delete_all) {
            {
                SRLUtils.showSimpleYesNoAlert(getString(R.string.message_delete_all_notify), AudioFilesActivity.this, (DialogInterface dialog, int which) -> {
                    String dirName = getExternalFilesDir(null) + "/audioFiles";
                    File dir = new File(dirName);
                    // The folder itself is removed too, so loadFileNameList then finds no folder
                    // and shows an empty list.
                    deleteDirectory(dir);
                    // ファイル一覧を再取得
                    loadFileNameList();
                    _adapter.notifyDataSetChanged();
                }, null);
            }
        } else if (id == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Deletes files and subfolders depth first, then the folder itself; an argument that is not a
     * directory is ignored. Delete results are not checked.
     */
    public static void deleteDirectory(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File child = new File(dir, children[i]);
                if (child.isDirectory()) {
                    deleteDirectory(child);
                    child.delete();
                }
                else {
                    child.delete();
                }
            }
            dir.delete();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_audio_files, menu);
        return true;
    }

    void loadFileNameList() {
        // ファイル一覧を取得
        // アクセスするディレクトリを指定する
        _fileNameList.clear();
        String dirName = getExternalFilesDir(null) + "/audioFiles";
        File dir = new File(dirName);
        String[] files = dir.list();
        
        if (files != null) {
            // Names are sorted ascending, and the loop below walks from the end, so rows appear in
            // descending name order; for example a.mp3, b.mp3 and c.mp3 are listed as c, b, a.
            Arrays.sort(files);
        }
        else {
            // A missing folder yields an empty list instead of an error.
            files = new String[]{};
        }

        // リストに加える
        for (int i = files.length; i > 0; i--) {
            String file = files[i - 1];
            // リストに加える
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("fileName", file);
            map.put("date", "");
            _fileNameList.add(map);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == R.layout.activity_audio_player) {
            // ファイル一覧を再取得
            loadFileNameList();
            _adapter.notifyDataSetChanged();
        }
    }
}
