/*
 * Keeps a room's shared talk for one screen. It exchanges JSON commands with peers through a
 * RoomTalkClient, mirrors utterances into in-memory maps and a time-ordered group list, and
 * persists them with ORMLite DAOs. Received bytes are unarchived in ReceiveData and posted through
 * the Handler made in onCreate to onReceiveCommand, which local edits such as removeUtterance also
 * call directly after sending. Utterances are grouped by the part of their identifier before the
 * first colon, and each group has a container row holding its order, end time and translation.
 * When a group is finished, extendAction settles its language, translates and converts it, and
 * hands it to the caption and speech senders.
 */
package jp.renranex.udtalk;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.renranex.db.ConnectionObject;
import jp.renranex.db.RoomTalkDatabaseHelper;
import jp.renranex.db.UtteranceContainerObject;
import jp.renranex.db.UtteranceObject;
import jp.renranex.utils.CommandArchiver;
import jp.renranex.utils.CommandUnarchiver;
import jp.renranex.utils.RTAKanjiKanaTranslator;
import jp.renranex.utils.RTASpeechGenerator;
import jp.renranex.utils.ResultNormalizer;
import jp.renranex.utils.RoomTalkClient;
import jp.renranex.utils.SRLJSONArray;
import jp.renranex.utils.SRLJSONObject;
import jp.renranex.utils.SRLTranslator;
import jp.renranex.utils.UDTServiceClient;

import org.json.JSONArray;

/**
 * The empty methods such as onDataReceived, sharingHandler, onUtteranceLoaded and pushTalkOption
 * are hooks for subclasses. The activity is its client's delegate, so ReceiveData and
 * DidHandleClosed are called by the client.
 */
public class RoomTalkActivity extends BaseActivity implements RoomTalkClient.RoomTalkClientDelegate {

    /**
     * Known devices keyed by their uniqueIdentifier. addConnection merges entries into this map in
     * place, and the caption text builders read speaker names from it.
     */
    protected HashMap<String, ConnectionObject> _connectionObjectHashMap;
    /**
     * Null until connectToServer runs, and null again after the link closes or the activity is
     * destroyed. While it is null, sendCommand sends nothing and the lock and unlock requests
     * return at once.
     */
    private RoomTalkClient _roomTalkClient;
    /** Sends the commands one at a time, in the order they are given. */
    static final ExecutorService _sendExecutor = Executors.newSingleThreadExecutor();
    /**
     * Every known utterance keyed by its full identifier. Each value is a map whose "command"
     * entry holds the UtteranceObject.
     */
    private HashMap<String, HashMap<String, Object>> _utteranceHashMap;
    /**
     * Groups keyed by the identifier part before the first colon; for example "g1:0" and "g1:1"
     * both fall in "g1". A group is a list of "command" maps.
     */
    private HashMap<String, ArrayList<HashMap<String, Object>>> _utteranceGroupHashMap;
    /**
     * The same group lists in display order, oldest timestamp first once sorted.
     * appendUtteranceGroupArrayList caps it, so it can hold fewer groups than the map.
     */
    private ArrayList<ArrayList<HashMap<String, Object>>> _utteranceGroupArrayList;
    /**
     * One container per group prefix, carrying order, end time, translation and reverse
     * translation. Containers are saved separately from the utterance rows.
     */
    HashMap<String, UtteranceContainerObject> _utteranceContainerHashMap;

    /**
     * Created at the end of onCreate, so work posted to it runs on the main thread.
     */
    Handler _handler;
    /**
     * Device identity: a UUID generated on first launch and kept in preferences under
     * "uniqueIdentifier".
     */
    String _uniqueIdentifier;
    UDTPreferences _preferences;
    /**
     * Host description from the launching intent. Its "Name" decides the connection title that
     * scopes stored rows.
     */
    protected HashMap<String, String> _hostInfo;

    private RoomTalkDatabaseHelper _helper;
    Dao<UtteranceContainerObject, Integer> _utteranceContainerObjectDao;
    Dao<UtteranceObject, Integer> _utteranceObjectDao;
    private Dao<ConnectionObject, Integer> _connectionObjectDao;
    /**
     * Mode data from the last initialize command that carried it. Unlike the _temp fields, it
     * keeps its value when a later initialize omits it.
     */
    protected SRLJSONArray _modeDatas;
    protected boolean _normalizedResult = true; // 正規化する
    /**
     * Settings copied from initialize commands. Each one is reset to null, or to 0 for the sample
     * rate, when a later initialize lacks it.
     */
    protected String _tempUserProfile = null;
    protected String _tempEngineModeName = null;
    protected String _tempEngineModeNames = null;
    protected String _tempServiceId = null;
    protected String _tempServicePassword = null;
    protected int _tempSamplesPerSec = 0;
    protected ArrayList<String> _tempDsrServerArray;
    protected ArrayList<String> _tempHttpServerArray;
    public boolean _isPeldaToResumed = false;
    public boolean _isGoogleResumed = false;

    /**
     * When true, this device does not announce itself at start and neither answers nor records
     * other devices' connecting commands.
     */
    public boolean _readOnly = false;
    public boolean _editOnly = false;
    /**
     * Pending lock request. ReceiveData calls this delegate once, for the locked reply whose token
     * equals _lockUtteranceToken, and then clears both fields.
     */
    LockUtteranceDelegate _lockUtteranceDelegate = null;
    String _lockUtteranceToken = null;
    /**
     * Pending unlock request, matched and cleared the same way on an unlocked reply.
     */
    UnlockUtteranceDelegate _unlockUtteranceDelegate = null;
    String _unlockUtteranceToken = null;

    public String getUniqueIdentifier() {
        return _uniqueIdentifier;
    }

    /**
     * Returns the live list itself, so changes made through it show in the activity and the
     * reverse.
     */
    public ArrayList<ArrayList<HashMap<String, Object>>> getUtteranceGroupArrayList() {
        return _utteranceGroupArrayList;
    }
    public HashMap<String, UtteranceContainerObject> getUtteranceContainerHashMap() {
        return _utteranceContainerHashMap;
    }
    public HashMap<String, ArrayList<HashMap<String, Object>>> getUtteranceGroupHashMap() {
        return _utteranceGroupHashMap;
    }
    public HashMap<String, HashMap<String, Object>> getUtteranceHashMap() {
        return _utteranceHashMap;
    }

    /**
     * True as soon as a client object exists. connectToServer assigns it before its background
     * Connect finishes.
     */
    public boolean isRoomTalkClientConnected() {
        return (_roomTalkClient != null);
    }

    /**
     * Deletes the row of every utterance held in memory, then this connection's container rows
     * since the current loading start, and then empties all four in-memory structures. A failing
     * row delete is printed and the loop continues.
     */
    protected void clearUtterances() {
        java.util.Iterator it = _utteranceHashMap.keySet().iterator();
        while (it.hasNext()) {
            String utteranceIdentifier = (String) it.next();
            HashMap<String, Object> item = _utteranceHashMap.get(utteranceIdentifier);
            UtteranceObject utteranceObject = (UtteranceObject)item.get("command");
            try {
                _utteranceObjectDao.delete(utteranceObject);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        _utteranceHashMap.clear();
        try {
            Date startDate = getDataLoadingStartDate(new Date());
            QueryBuilder<UtteranceContainerObject, Integer> builder = _utteranceContainerObjectDao.queryBuilder();
            String connectionTitle = getConnectionTitleFromHostInfo(_hostInfo);
            // Uses the same timestamp and title filter as the group query in loadUtteranceDatas,
            // but without its 80-group limit.
            PreparedQuery<UtteranceContainerObject> preparedQuery = builder.where().gt("timestamp", startDate).and().eq("connectionTitle", connectionTitle).prepare();
            List<UtteranceContainerObject> containerList = _utteranceContainerObjectDao.query(preparedQuery);
            for (UtteranceContainerObject utteranceContainerObject : containerList) {
                _utteranceContainerObjectDao.delete(utteranceContainerObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        _utteranceGroupHashMap.clear();
        _utteranceGroupArrayList.clear();
        _utteranceContainerHashMap.clear();
    }

    /**
     * Removes every utterance of the group at the index for all peers. Each item gets a removed
     * command that is sent and then applied locally through onReceiveCommand. An index out of
     * range throws inside the try and is only printed.
     */
    protected void removeUtterance(int groupIndex) {
        ArrayList<ArrayList<HashMap<String, Object>>> groups = getUtteranceGroupArrayList();
        try {
            ArrayList<HashMap<String, Object>> commands = groups.get(groupIndex);
            // Iterates over a copy, because the local onReceiveCommand removes items from this
            // very list and may drop the group.
            for (HashMap<String, Object> item : (ArrayList<HashMap<String, Object>>) commands.clone()) {
                UtteranceObject wrappedObject = (UtteranceObject)item.get("command");
                SRLJSONObject srlObject = new SRLJSONObject();
                srlObject.put("uniqueIdentifier", this._uniqueIdentifier);
                srlObject.put("phase", "removed");
                srlObject.put("sendingUniqueIdentifier", this._uniqueIdentifier);
                srlObject.put("utteranceIdentifier", wrappedObject.utteranceIdentifier);
                // Seconds as a decimal string taken from the server-corrected clock; for example,
                // 1500 ms gives "1.5".
                srlObject.put("timestamp", String.valueOf((double)(getCurrentDate().getTime()) / 1000));
                sendCommand(srlObject);
                onReceiveCommand(srlObject);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the group's joined text on the clipboard as plain text labelled "text_data". A bad
     * index is printed and ignored.
     */
    protected void copyUtterance(int groupIndex) {
        ArrayList<ArrayList<HashMap<String, Object>>> groups = getUtteranceGroupArrayList();
        try {
            ArrayList<HashMap<String, Object>> commands = (ArrayList<HashMap<String, Object>>) groups.get(groupIndex).clone();
            String text = UtteranceContainerObject.getText(commands);
            ClipData.Item item = new ClipData.Item(text);
            String[] mimeType = new String[1];
            mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
            ClipData cd = new ClipData (new ClipDescription("text_data", mimeType), item);
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(cd);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up identity and the in-memory structures. Unless the host is quick_sharing, it then
     * loads the day's history in the background behind a dialog that cannot be cancelled. The null
     * check on _utteranceGroupHashMap guards the database setup and the history load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.resetRegisteredWordDictionary();
        this._preferences = new UDTPreferences(this);

        Intent intent = getIntent();
        this._hostInfo = (HashMap<String, String>)intent.getSerializableExtra("HostInfo");
        this._uniqueIdentifier = _preferences.getString("uniqueIdentifier", "");
        // First launch: generate the identity and store it so later launches reuse it.
        if (_uniqueIdentifier.equals("")) {
            this._uniqueIdentifier = UUID.randomUUID().toString();
            UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();
            editor.putString("uniqueIdentifier", this._uniqueIdentifier);
            editor.commit();
        }
        if (this._connectionObjectHashMap == null) {
            this._connectionObjectHashMap = new HashMap<String, ConnectionObject>();
        }
        if (this._utteranceHashMap == null) {
            this._utteranceHashMap = new HashMap<String, HashMap<String, Object>>();
        }
        if (_utteranceContainerHashMap == null) {
            _utteranceContainerHashMap = new HashMap<String, UtteranceContainerObject>();
        }
        if (this._utteranceGroupArrayList == null) {
            this._utteranceGroupArrayList = new ArrayList<ArrayList<HashMap<String, Object>>>();
        }
        if (this._utteranceGroupHashMap == null) {
            String name = ((HashMap<String, String>)intent.getSerializableExtra("HostInfo")).get("Name");
            boolean isQS = name.equals("quick_sharing");
            this._utteranceGroupHashMap = new HashMap<String, ArrayList<HashMap<String, Object>>>();
            this._helper = new RoomTalkDatabaseHelper(this);
            try {
                this._utteranceContainerObjectDao = this._helper.getDao(UtteranceContainerObject.class);
                this._utteranceObjectDao = this._helper.getDao(UtteranceObject.class);
                this._connectionObjectDao = this._helper.getDao(ConnectionObject.class);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // quick_sharing hosts load no history and never reach onUtteranceLoaded.
            if (!isQS) {
                final AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setCancelable(false);
                alert.setTitle(getString(R.string.app_name));
                alert.setMessage(getString(R.string.message_now_loading));
                alert.show();
                // The history is loaded into structures of its own: the main thread changes the
                // activity's ones meanwhile (this device's connection, received commands).
                final HashMap<String, ConnectionObject> connectionObjectHashMap = new HashMap<>();
                final HashMap<String, HashMap<String, Object>> utteranceHashMap = new HashMap<>();
                final HashMap<String, ArrayList<HashMap<String, Object>>> utteranceGroupHashMap = new HashMap<>();
                final HashMap<String, UtteranceContainerObject> utteranceContainerHashMap = new HashMap<>();
                final ArrayList<ArrayList<HashMap<String, Object>>> utteranceGroupArrayList = new ArrayList<>();
                // THREAD_POOL_EXECUTOR lets the load run beside other AsyncTasks instead of
                // queueing behind them on the default serial executor.
                new AsyncTask<Integer, Integer, Integer>() {
                    @Override
                    protected Integer doInBackground(Integer... params) {
                        // Loads from the day start given by getDataLoadingStartDate, with at most
                        // 80 groups.
                        Date startDate = getDataLoadingStartDate(new Date());
                        loadUtteranceDatas(
                                startDate,
                                80,
                                connectionObjectHashMap,
                                utteranceHashMap,
                                utteranceGroupHashMap,
                                utteranceContainerHashMap,
                                utteranceGroupArrayList);
                        return 0;
                    }
                    @Override
                    protected void onPostExecute(Integer result) {
                        alert.dismiss();
                        // Joined on the main thread, before what arrived while loading; an entry
                        // that arrived meanwhile is kept.
                        if (_utteranceGroupHashMap != null) {
                            connectionObjectHashMap.forEach(_connectionObjectHashMap::putIfAbsent);
                            utteranceHashMap.forEach(_utteranceHashMap::putIfAbsent);
                            utteranceContainerHashMap.forEach(_utteranceContainerHashMap::putIfAbsent);
                            // A prefix that already has a live group keeps it, and the loaded
                            // duplicate is also taken out of the list. This keeps one list object
                            // per prefix in both the map and the list.
                            utteranceGroupHashMap.forEach((prefix, group) -> {
                                if (_utteranceGroupHashMap.putIfAbsent(prefix, group) != null) {
                                    utteranceGroupArrayList.remove(group);
                                }
                            });
                            // Loaded groups are older than those received live, so they go in
                            // front and the list stays oldest first.
                            _utteranceGroupArrayList.addAll(0, utteranceGroupArrayList);
                        }
                        // Runs even when the merge was skipped.
                        onUtteranceLoaded();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        this._handler = new Handler();
    }

    /**
     * The client's Delegate is cleared before Cancel, so the client has no activity left to call
     * back. The structures are nulled, which the history load checks before merging.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_roomTalkClient != null) {
            _roomTalkClient.Delegate = null;
            _roomTalkClient.Cancel();
        }
        _connectionObjectHashMap = null;
        _roomTalkClient = null;
        _utteranceHashMap = null;
        _utteranceGroupHashMap = null;
        _utteranceGroupArrayList = null;
        if (_helper != null)   {
            _helper.close();
        }
        this._utteranceContainerObjectDao = null;
        this._utteranceObjectDao = null;
        this._connectionObjectDao = null;
    }

    /**
     * Connects once the activity exists. With an address in the host info, it connects and
     * announces itself after the connection is made. Without one, only the local part of
     * sendConnecting runs, because no client exists to send.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (_roomTalkClient == null) {
            Intent intent = getIntent();
            HashMap<String, String> hostInfo = (HashMap<String, String>)intent.getSerializableExtra("HostInfo");
            {
                String serverAddress = hostInfo.get("Address");
                String serverPort = hostInfo.get("PortNo");
                if (serverAddress != null) {
                    this.connectToServer(hostInfo);
                } else {
                    if (!_readOnly) {
                        sendConnecting();
                    }
                }
            }
        }
    }

    /**
     * Client callback with raw command bytes. Lock and unlock replies are matched against the
     * pending tokens here, before the hop to the main thread. Every command, replies included, is
     * then posted to onReceiveCommand.
     */
    @Override
    public void ReceiveData(RoomTalkClient client, byte[] data) {

        org.json.JSONObject newData = CommandUnarchiver.unarchiveCommand(data);

        final SRLJSONObject jsonObject = new SRLJSONObject(newData);
        // コマンドには認証情報が含まれることがあるため、フェーズのみを出力する
        Log.d("UDTalk", "phase: " + jsonObject.getString("phase"));
        String phase = jsonObject.getString("phase");
        if (phase != null) {
            if (phase.equals("locked")) {
                // A reply without a token gets "", which never equals a pending UUID token.
                String token = "";
                if (jsonObject.has("token")) {
                    token = jsonObject.getString("token");
                }
                if (_lockUtteranceToken != null && _lockUtteranceToken.equals(token)) {
                    if (_lockUtteranceDelegate != null) {
                        _lockUtteranceDelegate.onLockedUtterance(jsonObject);
                        _lockUtteranceDelegate = null;
                        _lockUtteranceToken = null;
                    }
                }
            }
            else if (phase.equals("unlocked")) {
                String token = "";
                if (jsonObject.has("token")) {
                    token = jsonObject.getString("token");
                }
                if (_unlockUtteranceToken != null && _unlockUtteranceToken.equals(token)) {
                    if (_unlockUtteranceDelegate != null) {
                        _unlockUtteranceDelegate.onUnlockedUtterance();
                        _unlockUtteranceDelegate = null;
                        _unlockUtteranceToken = null;
                    }
                }
            }
        }
        // Posting runs onReceiveCommand, and the maps it changes, on the Handler's thread.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                onReceiveCommand(jsonObject);
            }
        });
    }

    /**
     * The server link ended. The client is dropped, so isRoomTalkClientConnected turns false and
     * sending stops, and the user is asked on the main thread whether to reconnect.
     */
    @Override
    public void DidHandleClosed(RoomTalkClient client) {
        this._roomTalkClient.Cancel();
        this._roomTalkClient = null;
        this._handler.post(new Runnable() {
            @Override
            public void run() {
                showClosedAlert();
            }
        });
    }

    /**
     * Builds a ConnectionObject from the command only to learn its uniqueIdentifier. A known
     * device is updated in place, so references already held see the new name and colour. The row
     * is saved either way, and a save error is ignored.
     */
    protected void addConnection(SRLJSONObject jsonObject) {
        ConnectionObject connectionObject = new ConnectionObject();
        ConnectionObject.updateConnectionObject(connectionObject, jsonObject);
        if (this._connectionObjectHashMap.get(connectionObject.uniqueIdentifier) != null) {
            connectionObject = this._connectionObjectHashMap.get(connectionObject.uniqueIdentifier);
            ConnectionObject.updateConnectionObject(connectionObject, jsonObject);
        }
        else {
            this._connectionObjectHashMap.put(connectionObject.uniqueIdentifier, connectionObject);
        }
        try {
            _connectionObjectDao.createOrUpdate(connectionObject);
        }
        catch (Exception e) {
        }
    }

    /**
     * Announces this device. It sends connecting with name, app, version, balloon colour (0.5 per
     * channel by default) and speaking state, registers itself as a connection, and passes the
     * command to pushTalkOption. Peers that are not read-only answer with connected.
     */
    protected void sendConnecting() {
        float r = this._preferences.getFloat("balloon_color_r", 0.5f);
        float g = this._preferences.getFloat("balloon_color_g", 0.5f);
        float b = this._preferences.getFloat("balloon_color_b", 0.5f);

        SRLJSONObject jsonObject = new SRLJSONObject();
        jsonObject.put("uniqueIdentifier", this._uniqueIdentifier);
        jsonObject.put("phase", "connecting");
        jsonObject.put("name", this._preferences.getString("name", android.os.Build.USER));
        jsonObject.put("appName", "udtalk_android");
        jsonObject.put("version", getVersionName(this));
        jsonObject.put("balloon_color_r", Double.valueOf(r));
        jsonObject.put("balloon_color_g", Double.valueOf(g));
        jsonObject.put("balloon_color_b", Double.valueOf(b));
        jsonObject.put("icon_user_id", MainActivity.getSharingUserId());
        jsonObject.put("speaking", (_isPeldaToResumed || _isGoogleResumed));
        sendCommand(jsonObject);

        addConnection(jsonObject);
        pushTalkOption(jsonObject);
    }

    /**
     * Answer to a peer's connecting command. Unlike sendConnecting, it carries no version and does
     * not register this device again.
     */
    void sendConnected() {
        float r = this._preferences.getFloat("balloon_color_r", 0.5f);
        float g = this._preferences.getFloat("balloon_color_g", 0.5f);
        float b = this._preferences.getFloat("balloon_color_b", 0.5f);

        SRLJSONObject jsonObject = new SRLJSONObject();
        jsonObject.put("uniqueIdentifier", this._uniqueIdentifier);
        jsonObject.put("phase", "connected");
        jsonObject.put("name", this._preferences.getString("name", android.os.Build.USER));
        jsonObject .put("appName", "udtalk_android");
        jsonObject.put("balloon_color_r", Double.valueOf(r));
        jsonObject.put("balloon_color_g", Double.valueOf(g));
        jsonObject.put("balloon_color_b", Double.valueOf(b));
        jsonObject.put("icon_user_id", MainActivity.getSharingUserId());
        jsonObject.put("speaking", (_isPeldaToResumed || _isGoogleResumed));
        sendCommand(jsonObject);
        pushTalkOption(jsonObject);
    }

    /**
     * Stamps the connection title on the caller's object and removes its sharingTalkId, then sends
     * it on _sendExecutor, after the commands given before it. Without a client nothing is sent,
     * but the object is still modified.
     */
    public void sendCommand(final SRLJSONObject jsonObject) {
        // The object is stamped and trimmed before the client check. A caller that reuses it
        // afterwards, as removeUtterance does with onReceiveCommand, therefore sees the changed
        // object.
        String connectionTitle = getConnectionTitleFromHostInfo(_hostInfo);
        if (connectionTitle != null) {
            try {
                jsonObject.put("connectionTitle", connectionTitle);
            } catch (Exception e) {
            }
        }
        jsonObject.remove("sharingTalkId");
        if (this._roomTalkClient != null) {
            new AsyncTask<Integer, Integer, Integer>() {
                @Override
                protected Integer doInBackground(Integer... params) {
                    // Checked again when the task runs, because DidHandleClosed or onDestroy may
                    // have dropped the client since the task was queued.
                    if (_roomTalkClient != null) {
                        _roomTalkClient.SendData(CommandArchiver.archiveCommand(jsonObject.getObject()));
                    }
                    return 0;
                }
            }.executeOnExecutor(_sendExecutor);
        }
    }

    /**
     * Callback base for lockUtterance. Subclasses override onLockedUtterance to receive the peer's
     * locked reply.
     */
    static class LockUtteranceDelegate {
        public void onLockedUtterance(SRLJSONObject jsonObject) {}
    }

    /**
     * Asks the server to lock an utterance, using a fresh token. A new request replaces any
     * pending one, so a reply to the older token is ignored. Without a client nothing is sent and
     * the delegate is never called.
     */
    public void lockUtterance(String utteranceIdentifier, LockUtteranceDelegate delegate) {
        if (_roomTalkClient == null) {
            return;
        }
        this._lockUtteranceToken = UUID.randomUUID().toString();
        this._lockUtteranceDelegate = delegate;
        SRLJSONObject sendObject = new SRLJSONObject();
        sendObject.put("uniqueIdentifier", _uniqueIdentifier);
        sendObject.put("command", "lock");
        sendObject.put("utteranceIdentifier", utteranceIdentifier);
        sendObject.put("token", _lockUtteranceToken);
        sendCommand(sendObject);
    }

    static class UnlockUtteranceDelegate {
        public void onUnlockedUtterance() {}
    }

    /**
     * Works like lockUtterance, but a null delegate leaves the pending token and delegate as they
     * were. The command then carries that pending token, or null when none is pending.
     */
    public void unlockUtterance(String utteranceIdentifier, UnlockUtteranceDelegate delegate) {
        if (_roomTalkClient == null) {
            return;
        }
        if (delegate != null) {
            _unlockUtteranceToken = UUID.randomUUID().toString();
            _unlockUtteranceDelegate = delegate;
        }
        SRLJSONObject sendObject = new SRLJSONObject();
        sendObject.put("uniqueIdentifier", _uniqueIdentifier);
        sendObject.put("command", "unlock");
        sendObject.put("utteranceIdentifier", utteranceIdentifier);
        sendObject.put("token", _unlockUtteranceToken);
        sendCommand(sendObject);
    }

    /**
     * Applies one command from a peer or from this device. Session phases update settings,
     * connections and hooks. Utterance phases update the maps, rows and containers and may start
     * captions, translation and speech. Any exception, including one from a missing phase, is
     * printed and the rest of the command is dropped.
     */
    public void onReceiveCommand(SRLJSONObject jsonObject) {
        try {
            String phase = (String) jsonObject.get("phase");
            switch (phase) {
                case "initialize":
                    // Each field is taken only when present and non-null and is otherwise reset,
                    // so an initialize command replaces the whole earlier set.
                    _tempUserProfile = jsonObject.isNull("userProfile") ? null : (String) jsonObject.get("userProfile");
                    _tempEngineModeName = jsonObject.isNull("engineModeName") ? null : (String) jsonObject.get("engineModeName");
                    _tempEngineModeNames = jsonObject.isNull("engineModeNames") ? null : (String) jsonObject.get("engineModeNames");
                    _tempServiceId = jsonObject.isNull("serviceId") ? null : (String) jsonObject.get("serviceId");
                    _tempServicePassword = jsonObject.isNull("servicePassword") ? null : (String) jsonObject.get("servicePassword");
                    // samplesPerSec falls back to 0 when missing.
                    _tempSamplesPerSec = jsonObject.isNull("samplesPerSec") ? 0 : jsonObject.getInt("samplesPerSec");
                    // Server lists are copied into fresh string lists that replace the old ones.
                    if (!jsonObject.isNull("dsrServerArray")) {
                        JSONArray array = (JSONArray) jsonObject.get("dsrServerArray");
                        _tempDsrServerArray = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            _tempDsrServerArray.add((String) array.get(i));
                        }
                    } else {
                        _tempDsrServerArray = null;
                    }
                    // Unlike the other fields, modeDatas keeps its previous value when absent.
                    if (!jsonObject.isNull("modeDatas")) {
                        JSONArray array = (JSONArray) jsonObject.get("modeDatas");
                        _modeDatas = new SRLJSONArray(array);
                    }
                    if (!jsonObject.isNull("httpServerArray")) {
                        JSONArray array = (JSONArray) jsonObject.get("httpServerArray");
                        _tempHttpServerArray = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            _tempHttpServerArray.add((String) array.get(i));
                        }
                    } else {
                        _tempHttpServerArray = null;
                    }
                    // Only a viewingMode flag that is present reaches readOnlyFlagChanged, and
                    // this class does not store the flag.
                    if (!jsonObject.isNull("viewingMode")) {
                        boolean value = jsonObject.getBoolean("viewingMode");
                        readOnlyFlagChanged(value);
                    }

                    updateLaunguageRadioGroup();
                    break;
                case "connecting":
                    // A read-only device neither answers the peer nor records it.
                    if (!_readOnly) {
                        sendConnected();
                        addConnection(jsonObject);
                    }
                    break;
                case "connected":
                    addConnection(jsonObject);
                    break;
                case "speak_started":
                    onSpeakStarted(jsonObject.getString("name"), jsonObject.getString("uniqueIdentifier"));
                    break;
                case "speak_ended":
                    onSpeakEnded(jsonObject.getString("uniqueIdentifier"));
                    break;
                case "stop":
                    break;
                case "start":
                    // Runs onRemoteStart only when the command targets this device's identifier.
                    Object value = jsonObject.get("toUniqueIdentifier");
                    if (value.equals(this._uniqueIdentifier)) {
                        onRemoteStart();
                    }
                    break;
                case "trial":
                    break;
                case "locked":
                    onReceiveLockedCommand(jsonObject);
                    break;
                case "unlocked":
                    onReceiveUnlockedCommand(jsonObject);
                    break;
                case "disconnected":
                    break;
                case "segmented":
                case "created":
                case "updated":
                case "finalized":
                case "modified":
                case "direct":
                case "image":
                case "removed": {
                    // Commands without utteranceIdentifier skip the utterance handling, but all
                    // except removed still reach sharingHandler.
                    if (!jsonObject.isNull("utteranceIdentifier")) {
                        // A fresh object is filled from the command first. For a known identifier
                        // it is swapped below for the stored instance, so the maps and groups keep
                        // one object per utterance.
                        UtteranceObject utteranceObject = new UtteranceObject();
                        utteranceObject.connectionTitle = getConnectionTitleFromHostInfo(_hostInfo);
                        UtteranceObject.updateUtteranceObject(utteranceObject, jsonObject);
                        if (!phase.equals("removed")) {
                            HashMap<String, Object> hashMap = _utteranceHashMap.get(utteranceObject.utteranceIdentifier);
                            if (hashMap != null) {
                                utteranceObject = (UtteranceObject) hashMap.get("command");
                                UtteranceObject.updateUtteranceObject(utteranceObject, jsonObject);
                            }
                            // normalizeImage writes the image bytes to files and the bytes are
                            // then emptied, so the saved row carries no image.
                            if (phase.equals("image") && utteranceObject.image != null && utteranceObject.image.length > 0) {
                                normalizeImage(utteranceObject);
                                utteranceObject.image = new byte[0];
                            }
                            _utteranceObjectDao.createOrUpdate(utteranceObject);
                        }
                        // The group key is the text before the first colon; for example, "abc:2"
                        // gives "abc". An identifier without a colon is its own group.
                        String prefix = utteranceObject.utteranceIdentifier.split(":")[0];
                        {
                            // First sight of an identifier, for any of these phases, registers it.
                            // For a new prefix it also creates and saves a container whose order
                            // equals the number of groups so far, for example 2 when two groups
                            // already exist.
                            if (!_utteranceHashMap.containsKey(utteranceObject.utteranceIdentifier)) {
                                HashMap<String, Object> hashMap = new HashMap<>();
                                hashMap.put("command", utteranceObject);
                                _utteranceHashMap.put(utteranceObject.utteranceIdentifier, hashMap);
                                ArrayList<HashMap<String, Object>> group = _utteranceGroupHashMap.get(prefix);
                                if (group == null) {
                                    UtteranceContainerObject containerObject = new UtteranceContainerObject();
                                    containerObject.connectionTitle = getConnectionTitleFromHostInfo(_hostInfo);
                                    containerObject.utteranceGroupIdentifier = prefix;
                                    containerObject.order = _utteranceGroupHashMap.size();
                                    containerObject.timestamp = utteranceObject.timestamp;
                                    _utteranceContainerObjectDao.createOrUpdate(containerObject);
                                    group = new ArrayList<>();
                                    _utteranceGroupHashMap.put(prefix, group);
                                    appendUtteranceGroupArrayList(group);
                                    _utteranceContainerHashMap.put(prefix, containerObject);
                                }
                                UtteranceContainerObject.addUtteranceItem(group, hashMap);

                                // 直前のグループより古い発話が届いた場合はタイムスタンプ順に並べ直す
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    // Needs at least two groups, and compares the group that got
                                    // the item with the second-to-last entry of the list.
                                    // List.sort needs API level N, so older systems keep arrival
                                    // order.
                                    if (_utteranceGroupArrayList.size() > 1) {
                                        Date previousDate = UtteranceContainerObject.getTimestamp(_utteranceGroupArrayList.get(_utteranceGroupArrayList.size() - 2));
                                        Date newDate = UtteranceContainerObject.getTimestamp(group);
                                        if (previousDate != null && newDate != null) {
                                            if (previousDate.compareTo(newDate) > 0) {
                                                // Groups with a missing timestamp compare as equal.
                                                // The sort is stable, so such groups keep their
                                                // relative order.
                                                _utteranceGroupArrayList.sort((group1,group2)-> {
                                                    Date date1 = UtteranceContainerObject.getTimestamp(group1);
                                                    Date date2 = UtteranceContainerObject.getTimestamp(group2);
                                                    if (date1 != null && date2 != null) {
                                                        return date1.compareTo(date2);
                                                    }
                                                    return 0;
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Segmented commands, and any command carrying sharingUserId, refresh the
                        // view at once, before the phase-specific handling below.
                        if (phase.equals("segmented") || jsonObject.has("sharingUserId")) {
                            onDataReceived(utteranceObject);
                        }

                        switch (phase) {
                            case "created":
                            case "updated":
                            case "finalized":
                            case "modified":
                            {
                                // For a known identifier this puts back the same instance; for a
                                // new one it replaces the entry registered above with the same
                                // object.
                                _utteranceHashMap.get(utteranceObject.utteranceIdentifier).put("command", utteranceObject);
                                // Created results are captioned only when send_utterance_created
                                // is on.
                                if (phase.equals("created") && this._preferences.getBoolean("send_utterance_created", false)) {
                                    sendClosedCaptionWithUtterance(utteranceObject);
                                }
                                if (phase.equals("finalized")) {
                                    // The first finalized item with an end time closes the group.
                                    // Its end time is copied to the container and to the group's
                                    // other items, which are also marked end of utterance and
                                    // saved. Later finalized items leave the container as it is.
                                    if (utteranceObject.endTime != null) {
                                        UtteranceContainerObject containerObject =_utteranceContainerHashMap.get(prefix);
                                        if (containerObject != null) {
                                            if (containerObject.endTime == null) {
                                                containerObject.endTime = utteranceObject.endTime;
                                                ArrayList<HashMap<String, Object>> group = _utteranceGroupHashMap.get(containerObject.utteranceGroupIdentifier);
                                                if (group != null) {
                                                    for (HashMap<String, Object> item : group) {
                                                        UtteranceObject object = (UtteranceObject) item.get("command");
                                                        if (object != null && object != utteranceObject) {
                                                            object.endTime = utteranceObject.endTime;
                                                            object.endOfUtterance = true;
                                                            _utteranceObjectDao.createOrUpdate(object);
                                                        }
                                                    }
                                                }
                                                _utteranceContainerObjectDao.createOrUpdate(containerObject);
                                            }
                                        }
                                    }
                                    // extendResult is a JSON array of tokens. Tokens with
                                    // registeredWord "1" go into the shared registered-word
                                    // dictionary, and a parse failure is printed and skipped.
                                    if (utteranceObject.extendResult != null && !utteranceObject.extendResult.equals("")) {
                                        try {
                                            SRLJSONArray results = new SRLJSONArray(utteranceObject.extendResult);
                                            for (int i = 0; i < results.length(); i++) {
                                                SRLJSONObject result = results.getJSONObject(i);
                                                if (result.has("registeredWord") && result.getString("registeredWord").equals("1")) {
                                                    MainActivity.addTokenToRegisteredWordDictionary(result);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Finalized text is checked for watched words and captioned
                                    // per utterance, before extendAction may caption the whole
                                    // group.
                                    detectSpecificWords(utteranceObject.text);
                                    sendClosedCaptionWithUtterance(utteranceObject);
                                }

                                // extendAction runs on every item update of these phases, but acts
                                // only once its group is finished or direct.
                                onDataReceived(utteranceObject);
                                extendAction(prefix);

                                break;
                            }
                            case "removed": {
                                // Runs before the item leaves the maps. The sharingHandler call
                                // after this switch skips removed, so it runs once here.
                                sharingHandler(jsonObject);
                                ArrayList<HashMap<String, Object>> group = _utteranceGroupHashMap.get(prefix);
                                if (group != null) {
                                    HashMap<String, Object> removeItem = _utteranceHashMap.get(utteranceObject.utteranceIdentifier);
                                    // Removal relies on HashMap equality. It therefore also works
                                    // for loaded groups, whose item maps are separate objects
                                    // wrapping the same UtteranceObject.
                                    group.remove(removeItem);
                                    UtteranceObject model = (UtteranceObject) removeItem.get("command");
                                    _utteranceObjectDao.delete(model);
                                    // An emptied group leaves the map and the list, but its
                                    // container stays in _utteranceContainerHashMap and in the
                                    // database.
                                    if (group.size() == 0) {
                                        _utteranceGroupHashMap.remove(prefix);
                                        removeUtteranceGroupArrayList(group);
                                    }
                                    onDataReceived(utteranceObject);
                                }
                                _utteranceHashMap.remove(utteranceObject.utteranceIdentifier);
                                break;
                            }
                            case "direct":
                            case "image": {
                                // Direct text and images arrive complete, so they have no created
                                // or finalized steps.
                                HashMap<String, Object> item = new HashMap<>();
                                item.put("command", utteranceObject);
                                ArrayList<HashMap<String, Object>> group = _utteranceGroupHashMap.get(prefix);
                                // For an unknown prefix, the group is created the same way as in
                                // the block above. Otherwise a new item is inserted and the group
                                // is re-sorted by identifier as strings, so "g:10" comes before
                                // "g:2".
                                if (group == null) {
                                    _utteranceHashMap.put(utteranceObject.utteranceIdentifier, item);
                                    UtteranceContainerObject containerObject = new UtteranceContainerObject();
                                    containerObject.connectionTitle = getConnectionTitleFromHostInfo(_hostInfo);
                                    containerObject.utteranceGroupIdentifier = prefix;
                                    containerObject.order = _utteranceGroupHashMap.size();
                                    containerObject.timestamp = utteranceObject.timestamp;
                                    _utteranceContainerObjectDao.createOrUpdate(containerObject);
                                    group = new ArrayList<>();
                                    _utteranceGroupHashMap.put(prefix, group);
                                    UtteranceContainerObject.addUtteranceItem(group, item);
                                    appendUtteranceGroupArrayList(group);
                                    _utteranceContainerHashMap.put(containerObject.utteranceGroupIdentifier, containerObject);
                                }
                                else {
                                    if (!_utteranceHashMap.containsKey(utteranceObject.utteranceIdentifier)) {
                                        UtteranceContainerObject.addUtteranceItem(group, item);
                                        Collections.sort(group, (item1, item2) -> {
                                            UtteranceObject object1 = (UtteranceObject)item1.get("command");
                                            UtteranceObject object2 = (UtteranceObject)item2.get("command");
                                            return object1.utteranceIdentifier.compareTo(object2.utteranceIdentifier);
                                        });
                                    }
                                    _utteranceHashMap.put(utteranceObject.utteranceIdentifier, item);
                                }
                                onDataReceived(utteranceObject);
                                // Only direct text triggers registered words, extendAction and a
                                // caption; images end here.
                                if (phase.equals("direct")) {
                                    if (utteranceObject.extendResult != null && !utteranceObject.extendResult.equals("")) {
                                        try {
                                            SRLJSONArray results = new SRLJSONArray(utteranceObject.extendResult);
                                            for (int i = 0; i < results.length(); i++) {
                                                SRLJSONObject result = results.getJSONObject(i);
                                                if (result.has("registeredWord") && result.getString("registeredWord").equals("1")) {
                                                    MainActivity.addTokenToRegisteredWordDictionary(result);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    extendAction(prefix);
                                    sendClosedCaptionWithUtterance(utteranceObject);
                                }

                                break;
                            }
                            case "segmented":
                                break;
                        }
                    }
                    if (!phase.equals("removed")) {
                        sharingHandler(jsonObject);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Vibrates 400 ms and shows a toast when the text contains one of the space-separated words in
     * target_words, stopping at the first match. The user's name, by default the build user, is
     * checked only when target_words is non-empty and no word matched. Two spaces in a row yield
     * an empty word, which every text contains.
     */
    void detectSpecificWords(String text) {
        if (!this._preferences.getBoolean("vibrate_when_detect_words", false)) {
            return;
        }
        String words = this._preferences.getString("target_words", "");
        if (words.isEmpty()) {
            return;
        }
        String[] wordList = words.split(" ");
        for (String word : wordList) {
            if (text.contains(word)) {
                Vibrator vibrator = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(400);
                showNotifyMessage(String.format(getString(R.string.message_detect_word), word));
                return;
            }
        }
        String name = this._preferences.getString("name", android.os.Build.USER);
        if (name.isEmpty()) {
            return;
        }
        if (text.contains(name)) {
            Vibrator vibrator = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(400);
            showNotifyMessage(String.format(getString(R.string.message_detect_word), name));
        }
    }

    /**
     * Sends one utterance to the Zoom caption URL when captions are on. Items older than 60 s by
     * the server-corrected clock are skipped; for example, 61000 ms is too old. A finalized item
     * already sent is resent with the edited label only when send_edited_results is on, and a
     * direct item already recorded is skipped.
     */
    public void sendClosedCaptionWithUtterance(UtteranceObject utteranceOjbect) {
        if (utteranceOjbect == null) {
            return;
        }

        Date timestamp = utteranceOjbect.timestamp;
        long time = getCurrentDate().getTime() - timestamp.getTime();
        if (time > 60000) {
            return;
        }

        if (this._preferences.getBoolean("enable_sending_closed_caption", false)) {
            String url = this._preferences.getString("cc_service_zoom", "");
            if (!url.isEmpty()) {
                boolean update = false;
                if (utteranceOjbect.phase.equals("finalized")) {
                    if (ZoomClosedCaptionSender.sentCaptionIdentifierSet.contains(utteranceOjbect.utteranceIdentifier)) {
                        if (!this._preferences.getBoolean("send_edited_results", false)) {
                            return;
                        }
                        update = true;
                    }
                }
                else if (utteranceOjbect.phase.equals("direct")) {
                    if (ZoomClosedCaptionSender.sentCaptionIdentifierSet.contains(utteranceOjbect.utteranceIdentifier)) {
                        return;
                    }
                }
                // Null when translated captions are chosen, so this path sends only original text.
                String transText = makeCCSendText(utteranceOjbect, update);
                if (transText != null) {
                    // A ">" placeholder is not sent when it equals the last text sent.
                    if (transText.equals(">")) {
                        if (ZoomClosedCaptionSender.lastSentText.equals(transText)) {
                            return;
                        }
                    }
                    // Only finalized and direct identifiers are recorded, so created captions can
                    // repeat for the same utterance.
                    if (utteranceOjbect.phase.equals("finalized") || utteranceOjbect.phase.equals("direct")) {
                        ZoomClosedCaptionSender.sentCaptionIdentifierSet.add(utteranceOjbect.utteranceIdentifier);
                    }
                    ZoomClosedCaptionSender.sendCaption(url, transText, utteranceOjbect.language);
                }
            }
        }
    }

    /**
     * Captions a whole group. Only created, finalized or direct groups within 60 s pass, and
     * created ones only with send_utterance_created. The Zoom block sends only translations and
     * the YouTube block sends original text or translation; each records the group so it is sent
     * once per sender.
     */
    public void sendClosedCaptionWithUtteranceContainer(ArrayList<HashMap<String, Object>> group) {
        if (group == null) {
            return;
        }

        Date timestamp = UtteranceContainerObject.getTimestamp(group);
        long time = getCurrentDate().getTime() - timestamp.getTime();
        if (time > 60000) {
            return;
        }

        String phase = UtteranceContainerObject.getPhase(group);
        if (phase.equals("created") || phase.equals("finalized") || phase.equals("direct")) {
            ;
        }
        else return;

        if (!this._preferences.getBoolean("send_utterance_created", false)) {
            if (phase.equals("created")) {
                return;
            }
        }

        String utteranceGroupIdentifier = UtteranceContainerObject.getUtteranceGroupIdentifier(group);
        boolean endOfUtterance = UtteranceContainerObject.isEndOfUtterance(group);

        if (this._preferences.getBoolean("enable_sending_closed_caption", false)) {

            {
                String url = this._preferences.getString("cc_service_zoom", "");
                if (!url.isEmpty()) {
                    // Only a finalized group that reached end of utterance, or a direct one, goes
                    // on. The return leaves the whole method, so the YouTube block is not reached
                    // either.
                    if (phase.equals("finalized") && endOfUtterance || phase.equals("direct")) {
                        ;
                    } else return;

                    // A group already sent to Zoom also returns before the YouTube block.
                    if (ZoomClosedCaptionSender.sentCaptionIdentifierSet.contains(utteranceGroupIdentifier)) {
                        return;
                    }
                    UtteranceContainerObject containerObject = getUtteranceContainerHashMap().get(utteranceGroupIdentifier);
                    // Content mode 0 follows the translate switch; any other mode means original
                    // text, so this block then sends nothing.
                    boolean isTranslate = this._preferences.getInt("cc_service_content_mode", 0) == 0
                            ? !this._preferences.getBoolean("translate_mute", true)
                            : this._preferences.getInt("cc_service_content_mode", 0) == 1
                            ? false : false;
                    if (isTranslate) {
                        String transText = makeCCSendText(containerObject, group, true);
                        if (transText != null) {
                            if (transText.endsWith(">")) {
                                if (ZoomClosedCaptionSender.lastSentText != null && ZoomClosedCaptionSender.lastSentText.equals(transText)) {
                                    return;
                                }
                            }
                            ZoomClosedCaptionSender.sentCaptionIdentifierSet.add(utteranceGroupIdentifier);
                            ZoomClosedCaptionSender.sendCaption(url, transText, containerObject.translateLanguage);
                        }
                    }
                }
            }

            {
                String url = this._preferences.getString("cc_service_youtube", "");
                if (!url.isEmpty()) {
                    if ( phase.equals("finalized") && endOfUtterance || phase.equals("direct")) ;
                    else return;
                    if (YouTubeClosedCaptionSender.sentCaptionIdentifierSet.contains(utteranceGroupIdentifier)) {
                        return;
                    }
                    UtteranceContainerObject containerObject = getUtteranceContainerHashMap().get(utteranceGroupIdentifier);
                    // Same rule: mode 0 with translation on sends the translation, and any other
                    // setting sends the original text.
                    boolean isTranslate = this._preferences.getInt("cc_service_content_mode", 0) == 0
                            ? !this._preferences.getBoolean("translate_mute", true)
                            : this._preferences.getInt("cc_service_content_mode", 0) == 1
                            ? false : false;
                    String transText = makeCCSendText(containerObject, group, isTranslate);
                    if (transText != null) {
                        if (transText.endsWith(">")) {
                            if (YouTubeClosedCaptionSender.lastSentText != null && YouTubeClosedCaptionSender.lastSentText.equals(transText)) {
                                return;
                            }
                        }
                        // Recorded before the end-time check, so a group without endTime is
                        // neither sent to YouTube nor tried again.
                        YouTubeClosedCaptionSender.sentCaptionIdentifierSet.add(utteranceGroupIdentifier);
                        // A running sequence number kept in preferences and raised by one after
                        // each send, for example 7 then 8.
                        int seq = this._preferences.getInt("cc_service_youtube_seq", 0);
                        if (containerObject.endTime != null) {
                            // Caption length in ms from the group's start to its end; for example,
                            // 3500 for a group that lasted 3.5 s.
                            long duration = containerObject.endTime.getTime() - containerObject.timestamp.getTime();
                            YouTubeClosedCaptionSender.sendCaption(url, transText, seq, containerObject.timestamp, duration);
                            UDTPreferences.UDTPreferencesEditor editor = this._preferences.edit();
                            editor.putInt("cc_service_youtube_seq", seq+1);
                            editor.commit();
                        }
                    }
                }
            }
        }
    }

    /**
     * Original-text caption for one utterance, or null when translated captions are chosen
     * (content mode 0 with translation on). "..." becomes ">", and with send_speaker_name the text
     * gets "name / " or just "/ " for an unknown speaker. An update also gets the edited label in
     * front, for example "label A / hello".
     */
    String makeCCSendText(UtteranceObject utteranceOjbect, Boolean update) {
        boolean isTranslate = this._preferences.getInt("cc_service_content_mode", 0) == 0
                ? !this._preferences.getBoolean("translate_mute", true)
                : this._preferences.getInt("cc_service_content_mode", 0) == 1
                ? false : false;
        if (isTranslate) {
            return null;
        }
        String transText = utteranceOjbect.text;
        if (transText.equals("...")) {
            transText = ">";
        }
        if (this._preferences.getBoolean("send_speaker_name", false)) {
            ConnectionObject connectionObject = _connectionObjectHashMap.get(utteranceOjbect.uniqueIdentifier);
            if (connectionObject != null) {
                transText = String.format("%s / %s", connectionObject.name, transText);
            }
            else {
                transText = String.format("/ %s", transText);
            }
        }
        if (update) {
            transText = String.format("%s %s", getString(R.string.edited_results_label), transText);
        }
        return transText;
    }

    /**
     * Caption text for a group: the container's translation, or the joined original text. A
     * created group whose text is "..." becomes ">". Empty or missing text gives null, which the
     * callers treat as nothing to send.
     */
    String makeCCSendText(UtteranceContainerObject containerObject, ArrayList<HashMap<String, Object>> group, Boolean isTranslate) {
        String phase = UtteranceContainerObject.getPhase(group);
        String transText;
        if (isTranslate) {
            transText = containerObject.translate;
        }
        else {
            transText = UtteranceContainerObject.getText(group);
        }
        if (phase.equals("created")) {
            String groupText = UtteranceContainerObject.getText(group);
            if (groupText.equals("...")) {
                transText = ">";
            }
        }
        if (transText != null && !transText.equals("")) {
            if (this._preferences.getBoolean("send_speaker_name", false)) {
                ConnectionObject connectionObject = _connectionObjectHashMap.get(UtteranceContainerObject.getUniqueIdentifier(group));
                if (connectionObject != null) {
                    transText = String.format("%s / %s", connectionObject.name, transText);
                }
                else {
                    transText = String.format("/ %s", transText);
                }
            }
            return transText;
        }
        else {
            return null;
        }
    }

    /**
     * Crops transparent margins from an image utterance. The result is stored as PNG in
     * "image_<identifier>" and the received bytes in "org_image_<identifier>", both private app
     * files. Type 0 is cut into strips of lineHeight rows, each strip is trimmed, and the strips
     * are laid side by side on one line, so lineHeight must be positive. Other types are trimmed
     * as a whole.
     */
    private void normalizeImage(UtteranceObject utteranceObject) {
        Bitmap sourceBitmap = BitmapFactory.decodeByteArray(utteranceObject.image, 0, utteranceObject.image.length);
        Bitmap resultBitmap;
        if (utteranceObject.type == 0) {
            // Leaves room for every strip at full width. For example, a 200x100 source with
            // lineHeight 40 has strips at rows 0, 40 and 80, and the result is 200*(100/40+1)=600
            // wide and 40 high.
            resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth() * ((sourceBitmap.getHeight()/utteranceObject.lineHeight)+1), utteranceObject.lineHeight, sourceBitmap.getConfig());
            Canvas resultCanvas = new Canvas(resultBitmap);
            int offsetX = 0;
            try {
                for (int offsetY = 0; offsetY < sourceBitmap.getHeight(); offsetY += utteranceObject.lineHeight) {
                    // The last strip ends with the source, which may be shorter than lineHeight.
                    Rect srcRect = new Rect(0, offsetY, sourceBitmap.getWidth(), Math.min(offsetY + utteranceObject.lineHeight, sourceBitmap.getHeight()));
                    Bitmap srcBitmap = Bitmap.createBitmap(sourceBitmap, srcRect.left, srcRect.top, srcRect.width(), srcRect.height());
                    Rect trimRect = findRectValues(srcBitmap);
                    // A strip with no visible pixel trims to an empty rect, is skipped and adds no
                    // width.
                    if (trimRect.width() != 0 && trimRect.height() != 0) {
                        Bitmap bm = Bitmap.createBitmap(srcBitmap, trimRect.left, trimRect.top, trimRect.width(), trimRect.height());
                        resultCanvas.drawBitmap(bm, offsetX, 0, null);
                        offsetX += bm.getWidth();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Rect rect = findRectValues(sourceBitmap);
            resultBitmap = Bitmap.createBitmap(sourceBitmap, rect.left, rect.top, rect.width(), rect.height());
        }
        ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
        resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, pngBytes);
        try {
            // MODE_PRIVATE replaces an existing file of the same name, so a repeated image command
            // overwrites both files.
            OutputStream fos = openFileOutput("image_" + utteranceObject.utteranceIdentifier, MODE_PRIVATE);
            fos.write(pngBytes.toByteArray());
            fos.close();
        }
        catch (IOException e) { e.printStackTrace(); }
        try {
            OutputStream fos = openFileOutput("org_image_" + utteranceObject.utteranceIdentifier, MODE_PRIVATE);
            fos.write(utteranceObject.image);
            fos.close();
        }
        catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Returns the stored map for an identifier, or null when it is unknown. Its "command" entry
     * holds the UtteranceObject.
     */
    public HashMap<String, Object> getUtterance(String utteranceIdentifier)
    {
        return _utteranceHashMap.get(utteranceIdentifier);
    }

    public ArrayList<HashMap<String, Object>> getUtteranceGroup(String utteranceGroupIdentifier)
    {
        return _utteranceGroupHashMap.get(utteranceGroupIdentifier);
    }

    /**
     * Hooks run from onReceiveCommand for speak_started and speak_ended; they are empty here.
     */
    public void onSpeakStarted(String name, String uniqueIdentifier) {
    }

    public void onSpeakEnded(String uniqueIdentifier) {
    }

    /**
     * Called for utterance-phase commands from onReceiveCommand; empty here.
     */
    void sharingHandler(SRLJSONObject jsonObject) {
    }

    public void onRemoteStart() {
    }

    void onReceiveLockedCommand(SRLJSONObject jsonObject) {
    }

    void onReceiveUnlockedCommand(SRLJSONObject jsonObject) {
    }

    /**
     * Receives every connection and speak command this device sends; empty here.
     */
    public void pushTalkOption(SRLJSONObject jsonObject) {
    }

    /**
     * Receives the viewingMode flag of an initialize command. It is empty here, so this class
     * never changes _readOnly.
     */
    public void readOnlyFlagChanged(Boolean readOnly){
    }

    /**
     * Offers to reconnect after the link closed. Yes reconnects only when the host info has an
     * address, and no just closes the dialog.
     */
    public void showClosedAlert() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.app_name));
        dialog.setMessage(getString(R.string.message_handle_closed));
        dialog.setPositiveButton(getString(R.string.alert_button_title_yes), (dlg, which) -> {
            Intent intent = getIntent();
            HashMap<String, String> hostInfo = (HashMap<String, String>)intent.getSerializableExtra("HostInfo");
            String serverAddress = hostInfo.get("Address");
            String serverPort = hostInfo.get("PortNo");
            if (serverAddress != null) {
                connectToServer(hostInfo);
            }
        });
        dialog.setNegativeButton(getString(R.string.alert_button_title_no), (dlg, which) -> {
        });
        dialog.show();
    }

    /**
     * Version name of this package, or "" when the package is not found.
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String versionName = "";
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    void showNotifyMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the visible box of a bitmap by sampling every tenth pixel from each side for the first
     * pixel that is not 0. Each edge is widened by 20 px and clamped to the bitmap, and details
     * between samples can be missed. With no visible pixel, every edge stays 0 and the result is
     * empty.
     */
    public static Rect findRectValues(Bitmap bitmap)
    {
        int leftMargin = 0;
        int topMargin = 0;
        int rightMargin = 0;
        int bottomMargin = 0;

        boolean breakOut = false;
        for(int x = 0; x < bitmap.getWidth() && !breakOut; x+=10)
        {
            for(int y = 0; y < bitmap.getHeight(); y+=10)
            {
                if(bitmap.getPixel(x, y) != 0)
                {
                    // For example, a first hit at x=30 gives 10, and a hit at x=10 gives -10,
                    // which is clamped to 0 below.
                    leftMargin = x - 20;
                    breakOut = true;
                    break;
                }
            }
        }

        breakOut = false;
        // Scans leftward from the last column; width 100 checks 99, 89, 79 and so on, and a hit at
        // 79 gives 99.
        for(int x = bitmap.getWidth() - 1; x > 0 && !breakOut; x-=10)
        {
            for(int y = 0; y < bitmap.getHeight(); y+=10)
            {
                if(bitmap.getPixel(x, y) != 0)
                {
                    rightMargin = x + 20;
                    breakOut = true;
                    break;
                }
            }
        }

        breakOut = false;
        for(int y = 0; y < bitmap.getHeight() && !breakOut; y+=10)
        {
            for(int x = 0; x < bitmap.getWidth(); x+=10)
            {
                if(bitmap.getPixel(x, y) != 0)
                {
                    topMargin = y - 20;
                    breakOut = true;
                    break;
                }
            }
        }

        breakOut = false;
        for(int y = bitmap.getHeight() - 1; y > 0 && !breakOut; y-=10)
        {
            for(int x = 0; x < bitmap.getWidth(); x+=10)
            {
                if(bitmap.getPixel(x, y) != 0)
                {
                    bottomMargin = y + 20;
                    breakOut = true;
                    break;
                }
            }
        }
        if (leftMargin < 0) {
            leftMargin = 0;
        }
        if (topMargin < 0) {
            topMargin = 0;
        }
        if (rightMargin > bitmap.getWidth()) {
            rightMargin = bitmap.getWidth();
        }
        if (bottomMargin > bitmap.getHeight()) {
            bottomMargin = bitmap.getHeight();
        }

        return new Rect(leftMargin, topMargin, rightMargin, bottomMargin);
    }
    /**
     * Caps the list. When it passes 100 groups, the oldest 20 are dropped, so 101 becomes 81.
     * Dropped groups stay in the maps.
     */
    void appendUtteranceGroupArrayList(ArrayList<HashMap<String, Object>> utteranceGroup) {
        _utteranceGroupArrayList.add(utteranceGroup);
        if (_utteranceGroupArrayList.size() > 100) {
            _utteranceGroupArrayList.subList(0, 20).clear();
        }
    }
    /**
     * Removes the first list equal to the given one, comparing items, not identity.
     */
    void removeUtteranceGroupArrayList(ArrayList<HashMap<String, Object>> utteranceGroup) {
        _utteranceGroupArrayList.remove(utteranceGroup);
    }

    /**
     * Creates the client, connects on a background thread, and announces this device from
     * onPostExecute on the main thread once Connect returns. The client exists at once, so
     * isRoomTalkClientConnected is already true while connecting.
     */
    void connectToServer(HashMap<String, String> hostInfo) {
        this._roomTalkClient = new RoomTalkClient();
        // execute uses AsyncTask's default serial executor, unlike the history load.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                String address = (String)params[0];
                String port = (String)params[1];
                _roomTalkClient.Connect(address, Integer.parseInt(port));
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                sendConnecting();
            }
        }.execute(hostInfo.get("Address"), hostInfo.get("PortNo"));
        this._roomTalkClient.Delegate = this;
    }

    /**
     * Tells peers this device started speaking and passes the command to pushTalkOption. Receivers
     * handle it in their speak_started case, which calls onSpeakStarted.
     */
    public void sendSpeakStartedToAllPeer() {
        SRLJSONObject sendData = new SRLJSONObject();
        sendData.put("uniqueIdentifier", this._uniqueIdentifier);
        sendData.put("phase", "speak_started");
        sendData.put("name", this._preferences.getString("name", android.os.Build.USER));
        sendCommand(sendData);
        pushTalkOption(sendData);
    }

    /**
     * Counterpart of sendSpeakStartedToAllPeer, with phase speak_ended.
     */
    public void sendSpeakEndedToAllPeer() {
        SRLJSONObject sendData = new SRLJSONObject();
        sendData.put("uniqueIdentifier", this._uniqueIdentifier);
        sendData.put("phase", "speak_ended");
        sendData.put("name", this._preferences.getString("name", android.os.Build.USER));
        sendCommand(sendData);
        pushTalkOption(sendData);
    }

    /**
     * Callback for prepareLanguage; it gets the container and group back once the language is
     * known.
     */
    static class PrepareLanguageDelegate {
        void onCompletion(UtteranceContainerObject utteranceContainerObject, ArrayList<HashMap<String, Object>> commands)  {
        }
    }

    /**
     * Makes sure the group has a language before continuing. A group that already has one
     * continues at once on the caller's thread. Otherwise the text is detected with the "Google"
     * provider, and on the main thread the language and nearest locale identifier are written into
     * every item and saved before continuing. When detection gives null the delegate is not
     * called, so nothing follows for that group.
     */
    void prepareLanguage(String text, UtteranceContainerObject utteranceContainerObject, ArrayList<HashMap<String, Object>> commands, PrepareLanguageDelegate delegate)
    {
        String language = UtteranceContainerObject.getLanguage(commands);
        if (language != null && !language.equals("")) {
            delegate.onCompletion(utteranceContainerObject, commands);
        }
        else {
            SRLTranslator.detect(text, "Google", new SRLTranslator.DetectionDelegate() {
                @Override
                protected void onCompletion(String language) {
                    _handler.post(()-> {
                        if (language != null) {
                            String localeIdentifer = getNearestLocaleIdentifer(language);
                            for (int i = 0; i < commands.size(); i++) {
                                HashMap<String, Object> info = commands.get(i);
                                UtteranceObject object = (UtteranceObject)info.get("command");
                                object.language = language;
                                object.localeIdentifier = localeIdentifer;
                                try {
                                    _utteranceObjectDao.createOrUpdate(object);
                                } catch (Exception e) {
                                }
                            }
                            delegate.onCompletion(utteranceContainerObject, commands);
                        }
                    });
                }
            });
        }
    }

    /**
     * Callback for generateTranslation; translate is null when no translation was made.
     */
    static class GenerateTranslationDelegate {
        public void onCompletion(String translate, Locale from, Locale to) {
        }
    }

    /**
     * Translates text and reports through the delegate. Equal locales answer null at once without
     * a request. Otherwise a provider is chosen from the business login info or, when there is
     * none, from preferences. The non-Google provider is picked only when both languages are ja,
     * en, zh or ko, and its license and account come from the same source. The result passes
     * through filterNGWords when PeldaToProperties_replacedTranslation is "1".
     */
    void generateTranslation(String text, Locale fromLocale, Locale toLocale, String groupIdentifier, Boolean filterNGWords, GenerateTranslationDelegate delegate)
    {
        SRLJSONObject businessLoginInfo = getCurrentBusinessLoginInfo();
        String translatorProvider = "Google";
        String translatorLicense = null;
        String translatorAccount = null;
        if (businessLoginInfo != null) {
            if (businessLoginInfo.getBoolean("TranslateOption")) {
                if (toLocale.getLanguage().equals("ja") || toLocale.getLanguage().equals("en") || toLocale.getLanguage().equals("zh") || toLocale.getLanguage().equals("ko")) {
                    translatorProvider = "Kodensha";
                    String licenseKeyName = String.format("TranslateOption.Provider.%s.License", translatorProvider);
                    String accountKeyName = String.format("TranslateOption.Provider.%s.Account", translatorProvider);
                    translatorLicense = businessLoginInfo.getString(licenseKeyName);
                    translatorAccount = businessLoginInfo.getString(accountKeyName);
                }
            }
        }
        else {
            if (_preferences.getString("PeldaToProperties_TranslateOption", "0").equals("1")) {
                if (toLocale.getLanguage().equals("ja") || toLocale.getLanguage().equals("en") || toLocale.getLanguage().equals("zh") || toLocale.getLanguage().equals("ko")) {
                    translatorProvider = "Kodensha";
                    String licenseKeyName = String.format("PeldaToProperties_TranslateOption.Provider.%s.License", translatorProvider);
                    String accountKeyName = String.format("PeldaToProperties_TranslateOption.Provider.%s.Account", translatorProvider);
                    translatorLicense = _preferences.getString(licenseKeyName, "");
                    translatorAccount = _preferences.getString(accountKeyName, "");
                }
            }
        }
        // Falls back to Google when the source language is outside those four; for example, fr to
        // ja uses Google whatever was chosen above.
        if (fromLocale.getLanguage().equals("ja") || fromLocale.getLanguage().equals("en") || fromLocale.getLanguage().equals("zh") || fromLocale.getLanguage().equals("ko")) {
        }
        else {
            translatorProvider = "Google";
        }
        if (toLocale.getLanguage().equals("ja") || toLocale.getLanguage().equals("en") || toLocale.getLanguage().equals("zh") || toLocale.getLanguage().equals("ko")) {
        }
        else {
            translatorProvider = "Google";
        }
        if (fromLocale.equals(toLocale)) {
            delegate.onCompletion(null, fromLocale, toLocale);
        }
        else {
            // The request uses Google unless the business info sets LimitedTranslation, or denies
            // UseGoogleTranslator for a ja to en request while isUsingGoogleAT is off. Because &&
            // binds before ||, LimitedTranslation alone is enough.
            String requestProvider = "Google";
            String glossaryAccount = "";
            Boolean useGlossray = false;
            if (businessLoginInfo != null) {
                if (businessLoginInfo.getBoolean("LimitedTranslation") || !businessLoginInfo.getBoolean("UseGoogleTranslator") && fromLocale.getLanguage().equals("ja") && toLocale.getLanguage().equals("en") && !_preferences.getBoolean("isUsingGoogleAT", true)) {
                    requestProvider = translatorProvider;
                }
                glossaryAccount = businessLoginInfo.getString("account");
                // isUseGlossary "1" uses the own account's glossary, "2" uses the parent account's
                // when present, and any other value uses none.
                if (businessLoginInfo.has("isUseGlossary")) {
                    if (businessLoginInfo.getString("isUseGlossary").equals("1")) {
                        useGlossray = true;
                    }
                    else if (businessLoginInfo.getString("isUseGlossary").equals("2")) {
                        useGlossray = true;
                        glossaryAccount = businessLoginInfo.has("parentAccount") ? businessLoginInfo.getString("parentAccount"): businessLoginInfo.getString("account");
                    }
                }
            }
            String kkGrade = this._preferences.getString("kanjikana_grade", "");
            Boolean showOsaka = this._preferences.getBoolean("show_osaka", false);
            String talkId = null;
            // A talk identifier is sent only for filtered requests with no kana grade and
            // show_osaka off, and only when sharing talk info exists. The base
            // getCurrentSharingTalkInfoDictionary returns null.
            if (filterNGWords && kkGrade.isEmpty() && !showOsaka) {
                SRLJSONObject businessInfo = getCurrentSharingTalkInfoDictionary(false);
                if (businessInfo != null) {
                    talkId = businessInfo.getString("talkId");
                }
            }
            SRLTranslator.translate(text, fromLocale, toLocale, requestProvider, translatorLicense, translatorAccount, useGlossray, glossaryAccount, talkId, groupIdentifier, new SRLTranslator.TranslatorDelegate() {
                @Override
                protected void onCompletion(String translatedText, Locale from, Locale to) {
                    String replaceText = _preferences.getString("PeldaToProperties_replacedTranslation", "0").equals("1") ? ResultNormalizer.filterNGWords(translatedText) : translatedText;
                    delegate.onCompletion(replaceText, from, to);
                }
            });
        }
    }

    /**
     * Speaks a finished group (finalized with end of utterance, or direct) according to
     * speech_mode. Mode 1 speaks only groups spoken by this device and not sent for another
     * speaker. Mode 2 speaks only groups sent for someone else or spoken by another device, and
     * any other non-zero mode speaks all groups. Mode 0, or speech_mute, which defaults to on,
     * speaks nothing. Rate and pitch default to 100.
     */
    void generateSpeech(String utteranceGroupIdentifier, String text, UtteranceContainerObject containerObject, Locale locale)
    {
        // A finished group is captioned here (after its translation) and from InlineSpeechGenerator;
        // the senders skip a group already sent.
        sendClosedCaptionWithUtteranceContainer(_utteranceGroupHashMap.get(utteranceGroupIdentifier));
        int speechMode = this._preferences.getInt("speech_mode", 3);
        if (this._preferences.getBoolean("speech_mute", true) || speechMode == 0) {
            return;
        }
        RTASpeechGenerator speechGenerator = RTASpeechGenerator.getSharedInstance();
        ArrayList<HashMap<String, Object>> group = _utteranceGroupHashMap.get(utteranceGroupIdentifier);
        if (group.size() == 0) {
            return;
        }
        boolean isEndOfUtterance = UtteranceContainerObject.isEndOfUtterance(group);
        String phase = UtteranceContainerObject.getPhase(group);
        if (phase.equals("finalized") && isEndOfUtterance || phase.equals("direct")) {
            String sendingUniqueIdentifier = UtteranceContainerObject.getSendingUniqueIdentifier(group);
            String uniqueIdentifier = UtteranceContainerObject.getUniqueIdentifier(group);
            if (speechMode == 1) {
                // For example, a group spoken here with an empty sending identifier is spoken,
                // while one relayed through another device is not.
                if (sendingUniqueIdentifier.equals("") || sendingUniqueIdentifier.equals(uniqueIdentifier)) {
                    if (uniqueIdentifier.equals(_uniqueIdentifier)) {
                        speechGenerator.generate(text, utteranceGroupIdentifier, MainActivity.getLocaleIdentifier(locale), this._preferences.getInt("speech_rate", 100), this._preferences.getInt("speech_pitch", 100));
                    }
                }
            } else if (speechMode == 2) {
                if (!sendingUniqueIdentifier.equals("") && !sendingUniqueIdentifier.equals(uniqueIdentifier) || !uniqueIdentifier.equals(_uniqueIdentifier)) {
                    speechGenerator.generate(text, utteranceGroupIdentifier, MainActivity.getLocaleIdentifier(locale), this._preferences.getInt("speech_rate", 100), this._preferences.getInt("speech_pitch", 100));
                }
            }
            else {
                speechGenerator.generate(text, utteranceGroupIdentifier, MainActivity.getLocaleIdentifier(locale), this._preferences.getInt("speech_rate", 100), this._preferences.getInt("speech_pitch", 100));
            }
        }
    }

    /**
     * Builds the key that scopes stored rows and outgoing commands to one connection. "single" and
     * "quick_sharing" add a suffix to the device identity, "qrcode" uses the talkId inside the
     * stored talk info JSON, and "custom_talk" uses its talkIdentifier. Any other host uses its
     * name.
     */
    String getConnectionTitleFromHostInfo(HashMap<String, String> hostInfo) {
        if (hostInfo.get("Name").equals("single")) {
            return getUniqueIdentifier() + "/single";
        }
        else if (hostInfo.get("Name").equals("qrcode")) {
            String talkInfo = hostInfo.get("sharingTalkInfoDictionary");
            SRLJSONObject jsonObject = new SRLJSONObject(talkInfo);
            return jsonObject.getString("talkId");
        }
        else if (hostInfo.get("Name").equals("quick_sharing")) {
            return getUniqueIdentifier() + "/quick";
        }
        else if (hostInfo.get("Name").equals("custom_talk")) {
            return hostInfo.get("talkIdentifier");
        }

        return hostInfo.get("Name");
    }

    /**
     * Drops the in-memory utterance state without touching the database, then loads it again
     * synchronously on the calling thread into the live structures, connections included.
     */
    protected void reloadUtteranceDatas() {
        _utteranceHashMap.clear();
        _utteranceGroupHashMap.clear();
        _utteranceContainerHashMap.clear();
        _utteranceGroupArrayList.clear();
        loadUtteranceDatas(
                getDataLoadingStartDate(new Date()),
                80,
                _connectionObjectHashMap,
                _utteranceHashMap,
                _utteranceGroupHashMap,
                _utteranceContainerHashMap,
                _utteranceGroupArrayList);
    }

    /**
     * Start of the current day, where days change at 05:00 local time: the time is shifted back 5
     * h, cut to midnight and shifted forward again. For example, at 03:00 the result is 05:00 of
     * the previous day, and at 10:00 it is 05:00 of the same day. On a parse error the given date
     * is returned unchanged.
     */
    public Date getDataLoadingStartDate(Date origDate) {
        Date startDate = origDate;
        try {
            startDate = new Date(origDate.getTime() - (5 * 3600 * 1000));
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy/MM/dd");
            String dateStr = dayFormat.format(startDate);
            startDate = dayFormat.parse(dateStr);
            startDate = new Date(startDate.getTime() + (5 * 3600 * 1000));
        }
        catch (Exception e) {
        }
        return startDate;
    }
    /**
     * Fills the given structures from the database for one connection: containers newer than
     * startDate, newest first and capped by groupLimit when positive, and utterances within 24 h
     * after startDate. All stored connections are loaded, not only this title's. Every utterance
     * lands in its group map, but only groups with a container reach the list and the container
     * map.
     */
    void loadUtteranceDatas(Date startDate, int groupLimit,
                            HashMap<String, ConnectionObject> connectionObjectHashMap,
                            HashMap<String, HashMap<String, Object>> utteranceHashMap,
                            HashMap<String, ArrayList<HashMap<String, Object>>> utteranceGroupHashMap,
                            HashMap<String, UtteranceContainerObject> utteranceContainerHashMap,
                            ArrayList<ArrayList<HashMap<String, Object>>> utteranceGroupArrayList) {
        try {
            String connectionTitle = getConnectionTitleFromHostInfo(this._hostInfo);
            QueryBuilder<UtteranceContainerObject, Integer> groupBuilder = this._utteranceContainerObjectDao.queryBuilder().orderBy("timestamp", false);
            if (groupLimit > 0) {
                groupBuilder = groupBuilder.limit(new Long(groupLimit));
            }
            Date endDate = new Date(startDate.getTime() + (24 * 3600 * 1000));
            QueryBuilder<UtteranceObject, Integer> utteranceBuilder = this._utteranceObjectDao.queryBuilder();
            PreparedQuery<UtteranceContainerObject> groupPreparedQuery = groupBuilder.where().gt("timestamp", startDate).and().eq("connectionTitle", connectionTitle).prepare();
            PreparedQuery<UtteranceObject> utterancePreparedQuery = utteranceBuilder.where().gt("timestamp", startDate).and().le("timestamp", endDate).and().eq("connectionTitle", connectionTitle).prepare();
            List<UtteranceContainerObject> containerList = this._utteranceContainerObjectDao.query(groupPreparedQuery);
            List<UtteranceObject> allObjects = this._utteranceObjectDao.query(utterancePreparedQuery);
            List<ConnectionObject> connectionObjects = this._connectionObjectDao.queryForAll();
            for (ConnectionObject connectionObject : connectionObjects) {
                connectionObjectHashMap.put(connectionObject.uniqueIdentifier, connectionObject);
            }
            for (UtteranceObject object : allObjects) {
                // The utterance map and the group get separate maps wrapping the same object.
                HashMap<String, Object> item = new HashMap<>();
                item.put("command", object);
                utteranceHashMap.put(object.utteranceIdentifier, item);
                String uttId = object.utteranceIdentifier.split(":")[0];
                ArrayList<HashMap<String, Object>> commands = utteranceGroupHashMap.get(uttId);
                if (commands == null) {
                    commands = new ArrayList<>();
                    utteranceGroupHashMap.put(uttId, commands);
                }
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("command", object);
                UtteranceContainerObject.addUtteranceItem(commands, hashMap);
            }
            // Containers come newest first, and inserting each at index 0 leaves the list oldest
            // first; for example, C3, C2, C1 give [C1, C2, C3].
            for (UtteranceContainerObject model : containerList) {
                ArrayList<HashMap<String, Object>> utteranceGroup = utteranceGroupHashMap.get(model.utteranceGroupIdentifier);
                if (utteranceGroup != null) {
                    utteranceGroupHashMap.put(model.utteranceGroupIdentifier, utteranceGroup);
                    utteranceGroupArrayList.add(0, utteranceGroup);
                    utteranceContainerHashMap.put(model.utteranceGroupIdentifier, model);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Server time when UDTServiceClient knows it, otherwise the device clock. The caption age
     * checks and removal timestamps use it.
     */
    protected Date getCurrentDate() {
        UDTServiceClient client = UDTServiceClient.getSharedInstance();
        Date serverDate = client.getServerDate();
        if (serverDate == null) {
            serverDate = new Date();
        }
        return serverDate;
    }

    /**
     * Base answer: no sharing talk info, so generateTranslation sends no talk identifier.
     */
    SRLJSONObject getCurrentSharingTalkInfoDictionary(Boolean complete)
    {
        return null;
    }

    /**
     * Hook called after the history load, whether or not it was merged; empty here.
     */
    protected void onUtteranceLoaded() {

    }

    /**
     * Hook called after utterance changes, and with null after translation or kana updates; empty
     * here.
     */
    protected void onDataReceived(UtteranceObject object) {

    }

    SRLJSONObject getBusinessLoginInfo()
    {
        return null;
    }

    /**
     * Called after each initialize command; empty here.
     */
    void updateLaunguageRadioGroup()
    {

    }

    /**
     * Post-processes a group once it is finished (isLast and end of utterance) or direct.
     * prepareLanguage settles the language, then two chains run. With translation on, the text is
     * translated, possibly back-translated, stored, converted and spoken in the target language.
     * Separately, Japanese original text gets its grade conversion, and InlineSpeechGenerator
     * captions it and speaks the original only when translation is off.
     */
    protected void extendAction(String utteranceGroupIdentifier) {
        final String translateLocaleIdentifier = getTranslateLocaleIdentifier();
        final ArrayList<HashMap<String, Object>> group = _utteranceGroupHashMap.get(utteranceGroupIdentifier);
        final UtteranceContainerObject containerObject = _utteranceContainerHashMap.get(utteranceGroupIdentifier);
        boolean[] isLast = { true };
        boolean[] hasOsakaURL = { false };
        // getText also fills isLast and hasOsakaURL through the one-element arrays.
        final String text = UtteranceContainerObject.getText(group, isLast, hasOsakaURL);
        final boolean endOfUtterance = UtteranceContainerObject.isEndOfUtterance(group);
        String phase = UtteranceContainerObject.getPhase(group);

        // Translation needs translate_mute off and a target locale identifier other than "-".
        final boolean isTranslation = this._preferences.getBoolean("translate_mute", true) ? false : (translateLocaleIdentifier.compareTo("-") == 0 ? false : true);
        Boolean showRubi = this._preferences.getBoolean("show_rubi", true);
        Boolean showOsaka = this._preferences.getBoolean("show_osaka", false);
        String grade = this._preferences.getString("kanjikana_grade", "");
        boolean shouldDoAction = UtteranceContainerObject.getSendingUniqueIdentifier(group).equals("");
        int speechMode = this._preferences.getInt("speech_mode", 3);
        final boolean isSpeechGeneration = (this._preferences.getBoolean("speech_mute", true) || speechMode == 0) ? false : true;

        // Showing rubi or osaka with no grade set means grade "9999".
        if (showRubi || showOsaka) {
            if (grade.equals("")) {
                grade = "9999";
            }
        }

        if (isLast[0] && endOfUtterance || phase.equals("direct")) {
            final String fgrade = grade;
            prepareLanguage(text, containerObject, group, new PrepareLanguageDelegate() {
                @Override
                void onCompletion(UtteranceContainerObject containerObject, ArrayList<HashMap<String, Object>> group) {
                    Locale translationLocale = MainActivity.createLocale(translateLocaleIdentifier);
                    if (isTranslation) {
                        String localeIdentifier = UtteranceContainerObject.getLocaleIdentifier(group);
                        Locale nativeLocale = MainActivity.createLocale(localeIdentifier);
                        Locale targetLocale = translationLocale;
                        // When the source has the same language as the target, the user's locale
                        // is used instead, unless it is the source locale itself. For example,
                        // ja-JP with target ja and user en-US goes to en-US, while a ja-JP user
                        // keeps the original target.
                        if (nativeLocale.getLanguage().equals(translationLocale.getLanguage())) {
                            targetLocale = MainActivity.createLocale(getUsersLocaleIdentifier());
                            if (MainActivity.getLocaleIdentifier(nativeLocale).equals(MainActivity.getLocaleIdentifier(targetLocale))) {
                                targetLocale = translationLocale;
                            }
                        }
                        Boolean filterNGWords = _preferences.getString("PeldaToProperties_cacheTranslation", "0").equals("1");
                        generateTranslation(text, nativeLocale, targetLocale, utteranceGroupIdentifier, filterNGWords, new GenerateTranslationDelegate() {
                            @Override
                            public void onCompletion(String translatedText, Locale from, Locale to) {
                                // Null means no translation was made, so the original text is
                                // spoken with the target locale.
                                if (translatedText == null) {
                                    generateSpeech(utteranceGroupIdentifier, text, containerObject, to);
                                }
                                else {
                                    // Only the device that spoke the group requests the reverse
                                    // translation, which is stored on the container and followed
                                    // by a refresh.
                                    if (_uniqueIdentifier.equals(UtteranceContainerObject.getUniqueIdentifier(group))) {
                                        generateTranslation(translatedText, to, from, utteranceGroupIdentifier, false, new GenerateTranslationDelegate() {
                                            @Override
                                            public void onCompletion(String reverseTranslation, Locale from, Locale to) {
                                                containerObject.reverseTranslation = reverseTranslation;
                                                try {
                                                    _utteranceContainerObjectDao.createOrUpdate(containerObject);
                                                }
                                                catch (Exception e) {
                                                }
                                                onDataReceived(null);
                                            }
                                        });
                                    }
                                    UtteranceContainerObject containerObject = _utteranceContainerHashMap.get(utteranceGroupIdentifier);
                                    if (translatedText != null) {
                                        containerObject.translate = translatedText;
                                        containerObject.translateLanguage = to.getLanguage();
                                    }
                                    else {
                                        containerObject.translate = "";
                                        containerObject.translateLanguage = "";
                                    }
                                    try {
                                        _utteranceContainerObjectDao.createOrUpdate(containerObject);
                                    } catch (Exception e) {
                                    }

                                    // Watched words are also checked in the translation.
                                    detectSpecificWords(containerObject.translate);

                                    Boolean showRubi = _preferences.getBoolean("show_rubi", true);
                                    Boolean showOsaka = _preferences.getBoolean("show_osaka", false);
                                    String grade = _preferences.getString("kanjikana_grade", "");
                                    if (showOsaka || showRubi) {
                                        if (grade.equals("")) {
                                            grade = "9999";
                                        }
                                    }
                                    String fgrade = grade;
                                    // A Japanese translation with a grade goes through
                                    // translationOsaka and then through the kana converter, except
                                    // when the grade is "9999" with rubi off. Other translations
                                    // are spoken at once.
                                    if (!grade.equals("")) {
                                        if (to.getLanguage().equals("ja")) {
                                            {
                                                Boolean needPublish = true;
                                                // The whole translation is one translationOsaka
                                                // request, passed true for its flag, and the reply's
                                                // last flag decides when speech starts.
                                                UDTServiceClient.getSharedInstance().translationOsaka(containerObject.translate, showOsaka, needPublish, (success, jsonObject, requestId) -> {
                                                    if (success && jsonObject.getInt("status") == 1) {
                                                        containerObject.translate = jsonObject.getString("result");
                                                    }
                                                    Boolean last = jsonObject.getBoolean("last");
                                                    // True only when the grade is "9999" and show_rubi
                                                    // is off; the translationOsaka text is then spoken
                                                    // as it is on the last reply.
                                                    if (fgrade.equals("9999") && (!fgrade.equals("9999") || !showRubi)) {
                                                        if (last) {
                                                            onDataReceived(null);
                                                            generateSpeech(utteranceGroupIdentifier, containerObject.translate, containerObject, to);
                                                        }
                                                    }
                                                    else {
                                                        // The converter reports on a background thread, and
                                                        // the result is posted to the main thread before the
                                                        // container is touched.
                                                        RTAKanjiKanaTranslator.translateEx(containerObject.translate, null, "2020", fgrade, last, new RTAKanjiKanaTranslator.TranslatorDelegate() {
                                                            @Override
                                                            protected void onBackgroundCompletion(String text, SRLJSONArray extendResults, Boolean last) {
                                                                _handler.post(()-> {
                                                                    containerObject.translate = text;
                                                                    containerObject.translateExtendResult = RTAKanjiKanaTranslator.createExtendResults(extendResults, null).toString();
                                                                    try {
                                                                        _utteranceContainerObjectDao.createOrUpdate(containerObject);
                                                                    } catch (Exception e) {}
                                                                    if (last) {
                                                                        onDataReceived(null);
                                                                        generateSpeech(utteranceGroupIdentifier, containerObject.translate, containerObject, to);
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        }
                                        else {
                                            onDataReceived(null);
                                            generateSpeech(utteranceGroupIdentifier, containerObject.translate, containerObject, to);
                                        }
                                    }
                                    else {
                                        onDataReceived(null);
                                        generateSpeech(utteranceGroupIdentifier, containerObject.translate, containerObject, to);
                                    }
                                }
                            }
                        });
                    }

                    // Original text with a grade and Japanese group language, unless isOxkData,
                    // sends each item to translationOsaka, flagged true only for the final item.
                    // The reply's last flag then starts InlineSpeechGenerator once.
                    if (!fgrade.equals("")) {
                        String originalLocaleIdentifier = UtteranceContainerObject.getLanguage(group);
                        if (originalLocaleIdentifier != null && originalLocaleIdentifier.equals("ja") && !UtteranceContainerObject.isOxkData(group)) {
                            for (int i = 0; i < group.size(); i++) {
                                HashMap<String, Object> item = group.get(i);
                                UtteranceObject object = (UtteranceObject)item.get("command");
                                SRLJSONArray extendResult = new SRLJSONArray(object.extendResult);
                                UDTServiceClient.getSharedInstance().translationOsaka(object.text, showOsaka, (i == (group.size()-1)) ? true : false, (success, jsonObject, requestId) -> {
                                    if (success && jsonObject.getInt("status") == 1) {
                                        object.text = jsonObject.getString("result");
                                    }
                                    Boolean last = jsonObject.getBoolean("last");
                                    // Grade "9999" skips kana conversion and keeps the
                                    // translationOsaka text as it is.
                                    if (!fgrade.equals("9999")) {
                                        RTAKanjiKanaTranslator.translateEx(object.text, extendResult, "2020", fgrade, last, new RTAKanjiKanaTranslator.TranslatorDelegate() {
                                            @Override
                                            protected void onBackgroundCompletion(String text, SRLJSONArray extendResults, Boolean last) {
                                                _handler.post(()-> {
                                                    object.text = text;

                                                    object.extendResult = RTAKanjiKanaTranslator.createExtendResults(extendResults, object.extendResult).toString();
                                                    try {
                                                        _utteranceObjectDao.createOrUpdate(object);
                                                    } catch (Exception e) { }
                                                    if (last) {
                                                        onDataReceived(null);
                                                        new InlineSpeechGenerator(RoomTalkActivity.this, utteranceGroupIdentifier, isSpeechGeneration, isTranslation, containerObject, group);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    else {
                                        if (last) {
                                            onDataReceived(null);
                                            new InlineSpeechGenerator(RoomTalkActivity.this, utteranceGroupIdentifier, isSpeechGeneration, isTranslation, containerObject, group);
                                        }
                                    }
                                });
                            }
                        }
                        else {
                            // Without Japanese conversion, the group goes straight to
                            // InlineSpeechGenerator.
                            new InlineSpeechGenerator(RoomTalkActivity.this, utteranceGroupIdentifier, isSpeechGeneration, isTranslation, containerObject, group);
                        }
                    }
                    else {
                        new InlineSpeechGenerator(RoomTalkActivity.this, utteranceGroupIdentifier, isSpeechGeneration, isTranslation, containerObject, group);
                    }
                }
            });
        }
    }
}
