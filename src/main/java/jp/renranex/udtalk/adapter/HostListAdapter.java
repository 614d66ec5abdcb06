/*
 * Feeds a ListView with rows built from string maps. Each map's "Name" value picks one of sixteen
 * fixed row kinds, and a map carrying "HostName" becomes a host-connection row. getItemViewType
 * turns an item into a type number, inflateView turns that number into a layout, and getView fills
 * the layout from the item, the default SharedPreferences or MainActivity helpers. The name order
 * in the constructor, the inflateView cases and getViewTypeCount must stay in step, because the
 * list reuses a row only for an item of the same type.
 */
package jp.renranex.udtalk.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;

import jp.renranex.udtalk.MainActivity;
import jp.renranex.udtalk.R;
import jp.renranex.utils.SRLJSONObject;

public class HostListAdapter extends ArrayAdapter<HashMap<String, String>> {
    /**
     * Row names in type order; a name's index plus one is its view type, so inserting a name
     * shifts every later type and the inflateView cases must be renumbered to match.
     */
    ArrayList<String> _typeArray;

    /**
     * Sixteen named types plus type 0 for host rows; ListView requires every value returned by
     * getItemViewType to be below this count.
     */
    @Override
    public int getViewTypeCount() {
        return 17;
    }

    public HostListAdapter(Context context) {
        super(context, 0);
        _typeArray = new ArrayList<>();
        // 1 始まり
        _typeArray.add("qrcode");
        _typeArray.add("quick_sharing");
        _typeArray.add("single");
        _typeArray.add("pair");
        _typeArray.add("recent_sharing");
        _typeArray.add("invite");
        _typeArray.add("new_version");
        _typeArray.add("space");
        _typeArray.add("select_language");
        _typeArray.add("add_on_notification");
        _typeArray.add("new_talk");
        _typeArray.add("user_id_info");
        _typeArray.add("custom_talk");
        _typeArray.add("app_notifications");
        _typeArray.add("space_center");
        _typeArray.add("audio");
    }

    /**
     * Host rows are checked first: any item with a "HostName" is type 0 whatever its name.
     * Otherwise indexOf returns -1 for an unlisted name, which also becomes 0 and is drawn with
     * the host layout; "pair", at index 3, becomes 4.
     */
    @Override
    public int getItemViewType(int position) {
        HashMap<String, String> item = getItem(position);
        String title = item.get("Name");
        if (item.get("HostName") != null) return 0;

        return _typeArray.indexOf(title) + 1;
    }

    /**
     * Maps a type number to its layout; "select_language", type 9, uses the setting_language
     * layout, and a number outside 0 to 16 yields null.
     */
    View inflateView(int viewType) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = null;
        switch (viewType) {
            case 0:
                convertView = inflater.inflate(R.layout.host, null);
                break;
            case 1:
                convertView = inflater.inflate(R.layout.qrcode, null);
                break;
            case 2:
                convertView = inflater.inflate(R.layout.quick_sharing, null);
                break;
            case 3:
                convertView = inflater.inflate(R.layout.single, null);
                break;
            case 4:
                convertView = inflater.inflate(R.layout.pair, null);
                break;
            case 5:
                convertView = inflater.inflate(R.layout.recent_sharing, null);
                break;
            case 6:
                convertView = inflater.inflate(R.layout.invite, null);
                break;
            case 7:
                convertView = inflater.inflate(R.layout.new_version, null);
                break;
            case 8:
                convertView = inflater.inflate(R.layout.space, null);
                break;
            case 9:
                convertView = inflater.inflate(R.layout.setting_language, null);
                break;
            case 10:
                convertView = inflater.inflate(R.layout.add_on_notification, null);
                break;
            case 11:
                convertView = inflater.inflate(R.layout.new_talk, null);
                break;
            case 12:
                convertView = inflater.inflate(R.layout.user_id_info, null);
                break;
            case 13:
                convertView = inflater.inflate(R.layout.custom_talk, null);
                break;
            case 14:
                convertView = inflater.inflate(R.layout.app_notifications, null);
                break;
            case 15:
                convertView = inflater.inflate(R.layout.space_center, null);
                break;
            case 16:
                convertView = inflater.inflate(R.layout.audio, null);
                break;
        }
        return convertView;
    }

    /**
     * Rows of type 4 ("pair") and 8 ("space") cannot be tapped; "space_center", type 15, stays
     * selectable even though it shares the space filling code in getView.
     */
    @Override
    public boolean isEnabled(int position) {
        // pairとspace以外が選択できる
        return (getItemViewType(position) != 4 && getItemViewType(position) != 8);
    }

    /**
     * Inflates only when the list hands over no recycled row. A recycled row already has the
     * layout for this type because the list matches rows by getItemViewType, so each branch below
     * must overwrite what it shows or values from an earlier item remain.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 対象のアイテムを取得
        int type = getItemViewType(position);

        if (convertView == null) {
            convertView = inflateView(type);
        }
        // アイテムに設定されたホスト情報などを設定
        HashMap<String, String> item = getItem(position);

        String title = item.get("Name");
        // Every item needs a "Name" value, since a switch on a null string throws
        // NullPointerException; the platform rows listed first show only their layout's fixed
        // content.
        switch (title) {
            case "qrcode":
            case "single":
            case "pair":
            case "quick_sharing":
            case "invite":
            case "new_talk":
            case "add_on_notification":
                // 処理なし(Platform)
                break;
            case "recent_sharing":
                // 最近参加したトーク
                TextView recentlyJoinedTalkTextView = convertView.findViewById(R.id.recentlyJoinedTalkTextView);
                if (recentlyJoinedTalkTextView != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // The last joined talk is kept as JSON under
                    // "recentSharingUserInfoDictionary", and its "userName" fills the caption's
                    // placeholder.
                    SRLJSONObject recentSharingUserInfoDictionary = new SRLJSONObject(prefs.getString("recentSharingUserInfoDictionary", ""));
                    String sharingTalkName = recentSharingUserInfoDictionary.getString("userName");
                    if (sharingTalkName != null) {
                        // 最後の「/」以降をカット
                        if (sharingTalkName.lastIndexOf("/") > 0) sharingTalkName = sharingTalkName.substring(0, sharingTalkName.lastIndexOf("/"));
                        recentlyJoinedTalkTextView.setText(String.format(getContext().getString(R.string.caption_joined_talk), sharingTalkName));
                    }
                }
                break;
            case "space":
            case "space_center":
                // 説明
                TextView headerTextView = convertView.findViewById(R.id.headerTextView);
                // Clearing the text when "text" is absent matters, because a recycled header may
                // still show another row's text.
                if (item.containsKey("text")) {
                    headerTextView.setText(item.get("text"));
                } else {
                    headerTextView.setText("");
                }
                break;
            case "new_version":
                // 最新バージョンの通知
                TextView newVersionTextView = convertView.findViewById(R.id.newVersionTextView);
                if (newVersionTextView != null) {
                    // 最新のもの
                    String newVersion = item.get("latestVersion");
                    newVersionTextView.setText(String.format(getContext().getString(R.string.message_new_version_notify), newVersion));
                }
                break;
            case "select_language":
                // ユーザーの言語
                TextView selectUsersLanguageTextView = convertView.findViewById(R.id.selectUsersLanguageTextView);
                if (selectUsersLanguageTextView != null) {
                    String usersLocaleIdentifier = MainActivity.getUsersLocaleIdentifier(getContext());
                    // Passing the same locale to getDisplayName names the language in that
                    // language itself, so a French identifier reads "français".
                    selectUsersLanguageTextView.setText(MainActivity.createLocale(usersLocaleIdentifier).getDisplayName(MainActivity.createLocale(usersLocaleIdentifier)));
                }
                break;
            case "user_id_info":
                // ユーザーID
                TextView userIdTextView = convertView.findViewById(R.id.userIdTextView);
                if (userIdTextView != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // Nothing is written when the key is missing; the ID is the "id" field inside
                    // the nested "users" object.
                    if (prefs.contains("sharingUserInfoDictionary")) {
                        SRLJSONObject sharingUserInfoDictionary = new SRLJSONObject(prefs.getString("sharingUserInfoDictionary", ""));
                        userIdTextView.setText(sharingUserInfoDictionary.getJSONObject("users").getString("id"));
                    }
                }
                break;
            case "custom_talk":
                // トーク名
                TextView talkNameTextView = convertView.findViewById(R.id.talkNameTextView);
                if (talkNameTextView != null) {
                    ImageView imageView = convertView.findViewById(R.id.imageView);
                    talkNameTextView.setText(item.get("talkName"));
                    // "talkIdentifier" is checked first, so an item holding both keys gets the
                    // tab_talk icon; with neither key the icon is left as it was.
                    if (item.containsKey("talkIdentifier")) {
                        imageView.setImageResource(R.drawable.tab_talk);
                    } else if (item.containsKey("sharingTalkInfo")) {
                        imageView.setImageResource(R.drawable.joined_talk);
                    }
                }
                break;
            case "app_notifications":
                // 新着かどうか
                TextView newTextView = convertView.findViewById(R.id.newTextView);
                // INVISIBLE rather than GONE keeps the badge's space, so the row does not shift
                // between new and already-seen items.
                if (item.containsKey("new")) {
                    newTextView.setVisibility(View.VISIBLE);
                } else {
                    newTextView.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                // ホスト接続
                TextView nameTextView = convertView.findViewById(R.id.nameTextView);
                if (nameTextView != null) {
                    nameTextView.setText(String.format(getContext().getString(R.string.message_connect_to_suffix), item.get("Name")));
                }
                TextView hostNameTextView = convertView.findViewById(R.id.hostNameTextView);
                if (hostNameTextView != null) {
                    String hostName = item.get("HostName");
                    String address = item.get("Address");
                    if (hostName != null) {
                        // Shows the host name followed by its address in parentheses, e.g.
                        // HostName "alpha" with Address "beta" reads "alpha(beta)". setTextSize
                        // takes scaled pixels, so 14 follows the user's font scale.
                        hostNameTextView.setText(item.get("HostName") + "(" + item.get("Address") + ")");
                    } else {
                        hostNameTextView.setText("");
                    }
                    hostNameTextView.setTextSize(14.0F);
                }

                ImageView lockImageView = convertView.findViewById(R.id.lockImageView);
                if (lockImageView != null) {
                    String password = item.get("Password");
                    // The lock icon is shown for any non-empty "Password" and hidden when the
                    // value is an empty string.
                    if (password.equals("")) {
                        lockImageView.setVisibility(View.INVISIBLE);
                    } else {
                        lockImageView.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }

        return convertView;
    }
}
