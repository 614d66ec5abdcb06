/*
 * Logs the user in to or out of a word-registration account, keeping the account and password in
 * UDTPreferences under "word_register_account" and "word_register_password". A non-empty stored
 * account is the only logged-in marker: it turns the button caption to logout and locks both
 * fields. The button handler toggles on that marker, clearing both keys on logout, or sending the
 * typed credentials with the sharing user id through UDTServiceClient and storing them only when
 * the response status is "1". The static loginInDirect repeats that check without any UI and
 * clears the stored credentials when the server rejects them.
 */
package jp.renranex.udtalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import jp.renranex.utils.SRLUtils;
import jp.renranex.utils.UDTServiceClient;

public class WordsRegisterAccountActivity extends Activity {
    /**
     * Created in onCreate; the click handler relies on it being set.
     */
    UDTPreferences _preferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_words_register_account);
        
        _preferences = new UDTPreferences(this);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        Button loginOrLogoutButton = findViewById(R.id.loginOrLogoutButton);
        EditText accountEditText = findViewById(R.id.accountEditText);
        EditText passwordEditText = findViewById(R.id.passwordEditText);
        
        // Fields are filled from storage in both states, so a logged-out screen shows empty
        // fields.
        accountEditText.setText(_preferences.getString("word_register_account", ""));
        passwordEditText.setText(_preferences.getString("word_register_password", ""));
        // Only the account is tested; the stored password plays no part in choosing the state.
        if (!_preferences.getString("word_register_account", "").equals("")){
        	loginOrLogoutButton.setText(getString(R.string.caption_logout));
        	accountEditText.setEnabled(false);
        	passwordEditText.setEnabled(false);
        	
        }else{
        	loginOrLogoutButton.setText(getString(R.string.caption_login));
        	accountEditText.setEnabled(true);
        	passwordEditText.setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    public void onClickLoginButton(View view){
    	Button loginOrLogoutButton = findViewById(R.id.loginOrLogoutButton);
        EditText accountEditText = findViewById(R.id.accountEditText);
        EditText passwordEditText = findViewById(R.id.passwordEditText);
		
		// The branch follows the stored account rather than the button caption, so stored
		// preferences decide login versus logout.
		if (!_preferences.getString("word_register_account", "").equals("")){
            UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();
            // Both keys are cleared together so the empty-account checks in onCreate and here read
            // the state as logged out.
            editor.putString("word_register_account", "");
            editor.putString("word_register_password", "");
            editor.commit();
            loginOrLogoutButton.setText(getString(R.string.caption_login));
            accountEditText.setEnabled(true);
            passwordEditText.setEnabled(true);
            
		}else{
			String account = String.valueOf(accountEditText.getText());
			String password = String.valueOf(passwordEditText.getText());
			
			// The sharing user id from MainActivity is sent along with the credentials.
			String userId = MainActivity.getSharingUserId();
			
			// A failed request (success false) shows the same alert as a rejected login and leaves
			// storage and fields untouched.
			UDTServiceClient.getSharedInstance().loginWordsRegister(account, password, userId, (success, parameters, statusCode) -> {
 	        	if(success){
 	        		boolean login = false;
 	        		// Compared through toString, so a status of 1 held as a number or as text both
 	        		// count as a login; any other value is a rejection.
 	        		if (parameters.get("status").toString().equals("1")){
 	        			login  = true;
 	        		}
 	        		if (login){
 	            		// Credentials are persisted only after a confirmed login, which makes the
 	            		// account non-empty and flips the screen to its logout state.
 	            		UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();
 	                    editor.putString("word_register_account", account);
 	                    editor.putString("word_register_password", password);
 	                    editor.commit();
 	                    loginOrLogoutButton.setText(getString(R.string.caption_logout));
 	                    accountEditText.setEnabled(false);
 	                    passwordEditText.setEnabled(false);
 	            		SRLUtils.showSimpleAlert(getString(R.string.message_correct_account), WordsRegisterAccountActivity.this);
 	        		}else {
 	        			SRLUtils.showSimpleAlert(getString(R.string.message_incorrect_account), WordsRegisterAccountActivity.this);
 	        		}
 	        	}else{
 	        		SRLUtils.showSimpleAlert(getString(R.string.message_incorrect_account), WordsRegisterAccountActivity.this);
 	        	}
 	        });
		}
    }

    public void onClickUrlButton(View view){
    	// Opens the service's web page in whatever app handles ACTION_VIEW for that URI.
    	Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("https://words.example"));
    	startActivity(i);
    }

    /**
     * Needs only a Context, so it can run without this screen; it returns at once while
     * MainActivity.sharingUserInfoDictionary is null.
     */
    static public void loginInDirect(Context context){
        if(MainActivity.sharingUserInfoDictionary == null){
            return;
        }
        
        
        UDTPreferences preferences = new UDTPreferences(context);
        try{
        	String account = preferences.getString("word_register_account", "");
        	String password = preferences.getString("word_register_password", "");
        	
            String userId = MainActivity.getSharingUserId();
            
	        // No request is made when no account is stored.
	        if(!account.equals("")){
				UDTServiceClient.getSharedInstance().loginWordsRegister(account, password, userId, (success, parameters, statusCode) -> {
		        	if(success){
		        		boolean login = false;
		        		if (parameters.get("status").toString().equals("1")){
		        			login  = true;
		        		}
		        		// A completed request with any status other than "1" clears both keys, so
		        		// the screen shows logged out next time; a failed request leaves the
		        		// stored credentials in place.
		        		if (!login){
		            		UDTPreferences.UDTPreferencesEditor editor = preferences.edit();
		                    editor.putString("word_register_account", "");
		                    editor.putString("word_register_password", "");
		                    editor.commit();
		        		}
		        	}
		        });
	        }

        } catch (java.lang.Exception e) {
            
        }
    }
}
