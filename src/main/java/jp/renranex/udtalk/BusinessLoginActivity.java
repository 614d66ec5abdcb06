/*
 * Runs the business account login screen and two static helpers that talk to the login web API.
 * The logged-in state is the JSON text stored in preferences under "businnes_login_info": when it
 * is empty or missing, the screen offers login with editable fields, and otherwise it offers
 * logout with the fields locked. Each request posts a JSON body of credentials or a key, plus the
 * device's uuid, name, user id, OS, OS version and model, through WebApiAsyncTask. Each response
 * is read from the first map in the result list. A response counts as a successful login when
 * "result" parses as true and the "Error" field of the "parameters" JSON reads as the string
 * "null".
 */
package jp.renranex.udtalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.renranex.utils.SRLJSONObject;
import jp.renranex.utils.WebApiAsyncTask;

import org.json.JSONObject;

public class BusinessLoginActivity extends Activity {
    /**
     * Holds the saved account and password, the login info JSON, and the compact plan flag that
     * onResume reads.
     */
    UDTPreferences _preferences;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_login);

        _preferences = new UDTPreferences(this);

        // アクションバーに戻るボタンを表示
        getActionBar().setDisplayHomeAsUpEnabled(true);

        EditText accountEditText = this.findViewById(R.id.accountEditText);
        EditText passwordEditText = this.findViewById(R.id.passwordEditText);

        accountEditText.setText(_preferences.getString("business_login_account", ""));
        passwordEditText.setText(_preferences.getString("business_login_password", ""));

        // The same empty-or-missing test appears in onClickLoginButton and
        // updateBusinessLoginInfo, so all three agree on whether the user is logged in.
        String businessLoginInfo = _preferences.getString("businnes_login_info", "");

        Button loginOrLogoutButton = this.findViewById(R.id.loginOrLogoutButton);

        if (businessLoginInfo == null || businessLoginInfo.equals("")) {
            loginOrLogoutButton.setText("ログイン");
            accountEditText.setEnabled(true);
            passwordEditText.setEnabled(true);
        } else {
            loginOrLogoutButton.setText("ログアウト");
            accountEditText.setEnabled(false);
            passwordEditText.setEnabled(false);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // アクションバーに戻るボタンが押された
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onResume() {
        super.onResume();

        TextView statusTextView = this.findViewById(R.id.statusTextView);

        // This is rechecked on every resume, so the status updates after returning from the
        // compact plan screen. INVISIBLE hides the view but keeps its space in the layout.
        if (_preferences.getBoolean("compact_plan_enabled", false)) {
            // コンパクトプランを使用中
            statusTextView.setVisibility(View.VISIBLE);
        } else {
            // コンパクトプランを使用していない
            statusTextView.setVisibility(View.INVISIBLE);
        }
    }

    public void onClickLoginButton(View v) {
        Button loginOrLogoutButton = this.findViewById(R.id.loginOrLogoutButton);
        EditText accountEditText = this.findViewById(R.id.accountEditText);
        EditText passwordEditText = this.findViewById(R.id.passwordEditText);

        String businessLoginInfo = _preferences.getString("businnes_login_info", "");

        // The single button both logs in and logs out; the stored login info decides which one it
        // does.
        if (businessLoginInfo == null || businessLoginInfo.equals("")) {
            String account = String.valueOf(accountEditText.getText());
            String password = String.valueOf(passwordEditText.getText());

            String uuid = _preferences.getString("uniqueIdentifier", "");
            String name = _preferences.getString("name", "");

            String userId = MainActivity.getSharingUserId();

            String os = "Android";
            // Build fields that are null become empty strings, so the JSON body always carries
            // every key.
            String osVersion = android.os.Build.VERSION.RELEASE != null ? android.os.Build.VERSION.RELEASE : "";
            String device = android.os.Build.MODEL != null ? android.os.Build.MODEL : "";

            String parameters = "";

            // If the body cannot be built, the method returns before any dialog or request, so
            // nothing visible happens.
            try {
                JSONObject paramsObj = new JSONObject();
                paramsObj.put("account", account);
                paramsObj.put("password", password);
                paramsObj.put("uuid", uuid);
                paramsObj.put("name", name);
                paramsObj.put("os", os);
                paramsObj.put("os_version", osVersion);
                paramsObj.put("device", device);
                paramsObj.put("user_id", userId);
                parameters = paramsObj.toString();
            } catch (Exception e) {
                return;
            }

            // The dialog cannot be cancelled by the user, so it stays up until onPostExecute
            // dismisses it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getString(R.string.app_name));
            builder.setMessage(this.getString(R.string.message_business_login));
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();

            // executeOnExecutor with THREAD_POOL_EXECUTOR lets this request run alongside other
            // AsyncTasks instead of queuing on the default serial executor.
            new WebApiAsyncTask("https://backend.example/api/login.php", parameters, null) {
                @Override
                protected ArrayList<HashMap<String, String>> doInBackground(Uri.Builder... params) {
                    return super.doInBackground(params);
                }

                @Override
                protected void onPostExecute(ArrayList<HashMap<String, String>> resultAry) {
                    HashMap<String, String> result = resultAry.get(0);

                    Log.d("udtalk", result.toString());

                    dialog.dismiss();

                    // Boolean.parseBoolean returns true only for the text "true", ignoring case. A
                    // missing or other value counts as failure and leaves the UI as it is.
                    Boolean isSucceeded = Boolean.parseBoolean(result.get("result"));

                    if (isSucceeded) {
                        UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();

                        try {
                            JSONObject obj = new JSONObject(result.get("parameters"));

                            if (result.containsKey("parameters")) {
                                String errorMessage = obj.getString("Error");

                                // A successful login has "Error" reading as the text "null"; any
                                // other text is shown to the user as the error message.
                                if (errorMessage.equals("null")) {
                                    // Stores the raw parameters JSON as the login info, sets
                                    // words_modified, and clears the saved word register account
                                    // and password.
                                    editor.putString("businnes_login_info", result.get("parameters"));
                                    editor.putBoolean("words_modified", true);
                                    editor.putString("word_register_account", "");
                                    editor.putString("word_register_password", "");
                                    editor.commit();

                                    SRLJSONObject modObj = new SRLJSONObject(result.get("parameters"));
                                    // The "bgi" value from the login info is passed with the
                                    // account to MainActivity.downloadBackgroundImage.
                                    String bgi = modObj.getString("bgi");

                                    MainActivity.downloadBackgroundImage(BusinessLoginActivity.this, account, bgi, null);

                                    loginOrLogoutButton.setText(R.string.caption_logout);
                                    accountEditText.setEnabled(false);
                                    passwordEditText.setEnabled(false);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(BusinessLoginActivity.this);
                                    builder.setTitle(BusinessLoginActivity.this.getString(R.string.app_name));
                                    builder.setMessage(BusinessLoginActivity.this.getString(R.string.message_login_success));
                                    builder.setPositiveButton(BusinessLoginActivity.this.getString(R.string.alert_button_title_close), null);
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(BusinessLoginActivity.this);
                                    builder.setTitle(BusinessLoginActivity.this.getString(R.string.app_name));
                                    builder.setMessage(errorMessage);
                                    builder.setPositiveButton(BusinessLoginActivity.this.getString(R.string.alert_button_title_close), null);
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // 使ったアカウントを覚えておく
            {
                // Runs right after the request starts, whatever the outcome.
                // updateBusinessLoginInfo later reuses this account and password.
                UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();
                editor.putString("business_login_account", account);
                editor.putString("business_login_password", password);
                editor.commit();
            }
        } else {
            // Logout removes the login info, sets words_modified and clears the password. The
            // account is kept, so the field is filled in again next time.
            UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();
            editor.remove("businnes_login_info");
            editor.putBoolean("words_modified", true);
            editor.putString("business_login_password", "");
            editor.commit();

            loginOrLogoutButton.setText(R.string.caption_login);
            accountEditText.setEnabled(true);
            passwordEditText.setEnabled(true);
        }
    }

    /**
     * Logs in with a key instead of an account and password, and stores nothing itself. The
     * delegate gets the parameters JSON on success and null when the body cannot be built, when
     * "result" is not true, when "parameters" is missing, or when "Error" is anything other than
     * "null".
     */
    public static void loginWithKey(Context context, String key, LoginWithKeyDelegate delegate) {
        UDTPreferences preferences = new UDTPreferences(context);

        String uuid = preferences.getString("uniqueIdentifier", "");
        String name = preferences.getString("name", "");

        String userId = MainActivity.getSharingUserId();

        String os = "Android";
        String osVersion = android.os.Build.VERSION.RELEASE != null ? android.os.Build.VERSION.RELEASE : "";
        String device = android.os.Build.MODEL != null ? android.os.Build.MODEL : "";

        String parameters = "";

        try {
            JSONObject paramsObj = new JSONObject();
            paramsObj.put("key", key);
            paramsObj.put("uuid", uuid);
            paramsObj.put("name", name);
            paramsObj.put("os", os);
            paramsObj.put("os_version", osVersion);
            paramsObj.put("device", device);
            paramsObj.put("user_id", userId);
            parameters = paramsObj.toString();
        } catch (Exception e) {
            delegate.onCompletion(null);
            return;
        }

        new WebApiAsyncTask("https://backend.example/api/login_with_key.php", parameters, null) {
            @Override
            protected void onPostExecute(ArrayList<HashMap<String, String>> resultAry) {
                HashMap<String, String> result = resultAry.get(0);

                Boolean isSucceeded = Boolean.parseBoolean(result.get("result"));

                if (isSucceeded) {
                    UDTPreferences.UDTPreferencesEditor editor = preferences.edit();

                    if (result.containsKey("parameters")) {
                        SRLJSONObject obj = new SRLJSONObject(result.get("parameters"));
                        String errorMessage = obj.getString("Error");

                        if (errorMessage.equals("null")) {
                            delegate.onCompletion(result.get("parameters"));
                        } else {
                            delegate.onCompletion(null);
                        }
                    } else {
                        delegate.onCompletion(null);
                    }
                } else {
                    delegate.onCompletion(null);
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Callers subclass this and override onCompletion. The base version does nothing.
     */
    public static class LoginWithKeyDelegate {
        public void onCompletion(String businessLoginInfo) {}
    }

    /**
     * Refreshes the stored login info using the saved account and password. When the user is not
     * logged in, the delegate gets null at once and no request is sent.
     */
    public static void updateBusinessLoginInfo(Context context, UpdateBusinessLoginInfoDelegate delegate) {
        UDTPreferences preferences = new UDTPreferences(context);

        String businessLoginInfo = preferences.getString("businnes_login_info", "");

        if (businessLoginInfo == null || businessLoginInfo.equals("")) {
            delegate.onCompletion(null);
            return;
        }

        String account = preferences.getString("business_login_account", "");
        String password = preferences.getString("business_login_password", "");

        String uuid = preferences.getString("uniqueIdentifier", "");
        String name = preferences.getString("name", "");

        String userId = MainActivity.getSharingUserId();

        String os = "Android";
        String osVersion = android.os.Build.VERSION.RELEASE != null ? android.os.Build.VERSION.RELEASE : "";
        String device = android.os.Build.MODEL != null ? android.os.Build.MODEL : "";

        String parameters = "";

        try {
            JSONObject paramsObj = new JSONObject();
            paramsObj.put("account", account);
            paramsObj.put("password", password);
            paramsObj.put("uuid", uuid);
            paramsObj.put("name", name);
            paramsObj.put("os", os);
            paramsObj.put("os_version", osVersion);
            paramsObj.put("device", device);
            paramsObj.put("user_id", userId);
            parameters = paramsObj.toString();
        } catch (Exception e) {
            return;
        }

        new WebApiAsyncTask("https://backend.example/api/login.php", parameters, null) {
            @Override
            protected void onPostExecute(ArrayList<HashMap<String, String>> resultAry) {
                HashMap<String, String> result = resultAry.get(0);

                Boolean isSucceeded = Boolean.parseBoolean(result.get("result"));

                if (isSucceeded) {
                    UDTPreferences.UDTPreferencesEditor editor = preferences.edit();

                    if (result.containsKey("parameters")) {
                        SRLJSONObject obj = new SRLJSONObject(result.get("parameters"));
                        String errorMessage = obj.getString("Error");

                        // Here a null "Error" also counts as success. Any other text logs the user
                        // out by removing the info, sets translate_provider to "Google", and
                        // reports null.
                        if (errorMessage != null && !errorMessage.equals("null")) {
                            editor.remove("businnes_login_info");
                            editor.putString("translate_provider", "Google");
                            editor.commit();

                            // ログイン失敗

                            delegate.onCompletion(null);
                        } else {
                            // On success the new parameters replace the stored login info, and the
                            // delegate receives the account that was used.
                            editor.putString("businnes_login_info", result.get("parameters"));
                            editor.commit();

                            // ログイン成功

                            delegate.onCompletion(account);
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Callers subclass this and override onCompletion. The base version does nothing.
     */
    public static class UpdateBusinessLoginInfoDelegate {
        public void onCompletion(String account) {}
    }

    public void onClickCompactPlanButton(View v) {
        Intent intent = new Intent(this, CompactPlanActivity.class);
        // The layout id serves as the request code. The compact plan status is read again in
        // onResume when this screen returns.
        startActivityForResult(intent, R.layout.activity_compact_plan);
    }
}
