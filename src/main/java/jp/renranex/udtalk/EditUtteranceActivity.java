/*
 * Edits the text of one UtteranceObject passed in through the static item map under "command".
 * watchHandler forwards every keystroke to UtteranceActivity.sharedInstance().updateUtterance, so
 * that screen follows while the user types. The send button then stores the final text on the
 * object, fills in a missing locale and recomputes extendResult. The static mode decides whether
 * an empty result counts as a cancel. item and mode must be set before this activity starts, since
 * onCreate reads item at once.
 */
package jp.renranex.udtalk;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Locale;

import jp.renranex.db.UtteranceObject;
import jp.renranex.utils.RTAKanjiKanaTranslator;
import jp.renranex.utils.SRLTranslator;

public class EditUtteranceActivity extends Activity implements TextWatcher  {
  UDTPreferences _preferences;

  /**
   * Set by the launcher. onCreate and both handlers cast its "command" entry to UtteranceObject
   * without a null check.
   */
  public static HashMap<String, Object> item;

  String TAG  = "TextWatcher";

  public enum EditUtteranceMode
  {
    EDIT_UTTERANCE_MODE_CREATE,
    EDIT_UTTERANCE_MODE_MODIFY
  }

  /**
   * Logs each phase, but only onTextChanged has an effect.
   */
  private final TextWatcher watchHandler = new TextWatcher() {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      Log.d(TAG, "beforeTextChanged() s:" + s.toString() + " start:" + start + " count:" + count + " after:" + after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      Log.d(TAG, "onTextChanged() s:" + s.toString() + " start:" + start + " before:" + before + " count:" + count);
      UtteranceObject obj = (UtteranceObject)item.get("command");
      // Sends the whole current text, not just the changed range.
      UtteranceActivity.sharedInstance().updateUtterance(obj,s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
      Log.d(TAG, "afterTextChanged()");
    }
  };

  /**
   * In CREATE mode, an empty send becomes RESULT_CANCELED. In MODIFY mode, empty text is kept as
   * an OK result.
   */
  public static EditUtteranceMode mode;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_utterance);
    _preferences = new UDTPreferences(this);

    ActionBar actionBar =   getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);


    _utteranceIdentifier = getIntent().getStringExtra("utteranceIdentifier");

    EditText editText   = findViewById(R.id.utteranceEditText);
    editText.setMovementMethod(ScrollingMovementMethod.getInstance());
    // Falls back to size 20 when the launching intent has no text_size extra.
    editText.setTextSize(getIntent().getFloatExtra("text_size",20));


    String title = ((UtteranceObject)item.get("command")).text;
    editText.setText(title);
    // Places the cursor at the end of the existing text.
    editText.setSelection(title.length());
    // The listeners are added after setText, so loading the initial text pushes no update.
    editText.addTextChangedListener(this);
    editText.addTextChangedListener(watchHandler);

    ViewGroup   viewGroup = findViewById(android.R.id.content);
    if(_preferences.getBoolean("black_background",false))
    {
      viewGroup.setBackgroundColor(Color.BLACK);
      editText.setTextColor(Color.WHITE);
      Button  sendButton = findViewById(R.id.sendButton);
      sendButton.setTextColor(Color.WHITE);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_edit_utterance, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.action_settings) {
      return true;
    }else if(id == android.R.id.home)
    {
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  public void onSendButtonClick(View view) {
    // RESULT_OK is set first and may be replaced below by RESULT_CANCELED.
    setResult(RESULT_OK,getIntent());
    EditText editText   = findViewById(R.id.utteranceEditText);
    String text =  editText.getText().toString();

    UtteranceObject obj = (UtteranceObject)item.get("command");

    // The locale is filled only when empty. It is detected from the text and mapped to the nearest
    // supported identifier; failing that, the device locale is used with "_" turned into "-", so
    // "ja_JP" becomes "ja-JP".
    if(obj.localeIdentifier==null || obj.localeIdentifier.equals(""))
    {
      String  localeIdentifier = SRLTranslator.detectLanguage(text);
      String nearestLocaleIdentifier = MainActivity.getNearestLocaleIdentifer(localeIdentifier,this);
      if(nearestLocaleIdentifier==null)
      {
        nearestLocaleIdentifier = Locale.getDefault().toString().replace("_","-");
      }

      obj.localeIdentifier = nearestLocaleIdentifier;
    }

    obj.text = text;

    // extendResult is recomputed only for non-empty text; for empty text the previous value stays
    // on the object.
    if(!text.equals(""))
    {
      obj.extendResult= RTAKanjiKanaTranslator.extendedResults(text,obj.extendResult,MainActivity.shortcutWordTokensWithSourceText(text,this),obj.localeIdentifier);
    }

    // obj.text is already the empty string here, so a cancelled create still leaves the object
    // emptied.
    if(text.equals(""))
    {
      if(mode==EditUtteranceMode.EDIT_UTTERANCE_MODE_CREATE)
        setResult(RESULT_CANCELED, getIntent());

    }
    finish();
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {}

  @Override
  public void afterTextChanged(Editable s) {

  }

  String _utteranceIdentifier = null;
}
