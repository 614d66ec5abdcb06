/*
 * Edits a written form and its reading and returns both as an activity result. onCreate fills the
 * fields from the launching intent, and the OK handler checks the reading. _finishEditing packs
 * both strings plus the optional position and finishes with RESULT_OK. An empty reading is allowed
 * but first shows an alert, and the result is sent when that alert is dismissed.
 */
package jp.renranex.udtalk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Pattern;

import jp.renranex.utils.SRLUtils;

public class EditWordActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_word);
    getActionBar().setDisplayHomeAsUpEnabled(true);

    EditText    writtenFormEditText = findViewById(R.id.writtenFormEditText);
    EditText    spokenFormEditText = findViewById(R.id.spokenFormEditText);

    String writtenForm = getIntent().getStringExtra("writtenForm");
    String spokenForm = getIntent().getStringExtra("spokenForm");
    // A missing extra leaves the field as the layout defines it.
    if(writtenForm != null)
    {
      writtenFormEditText.setText(writtenForm);
    }
    if(spokenForm != null)
    {
      spokenFormEditText.setText(spokenForm);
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

  public void onClickOkButton(View view) {
    EditText    writtenFormEditText = findViewById(R.id.writtenFormEditText);
    EditText    spokenFormEditText = findViewById(R.id.spokenFormEditText);

    String writtenForm = writtenFormEditText.getText().toString();
    // Full-width spaces become ASCII spaces, so both kinds pass the check below and are stored the
    // same way.
    String spokenForm = spokenFormEditText.getText().toString().replace("\u3000", " ");

    // the reading may only contain hiragana, katakana and spaces
    if(!Pattern.compile("^[\u3041-\u3093\u30fc\u30a1-\u30f4 ]*$").matcher(spokenForm).find())
    {
      // A reading with any other character, such as "abc", stops here and nothing is returned.
      // Because of the anchors and *, an empty reading passes this check.
      Toast toast = Toast.makeText(this,
          "\u8aad\u307f\u306f\u3059\u3079\u3066\u3072\u3089\u304c\u306a\u304b\u30ab\u30bf\u30ab\u30ca\u3067\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
          Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CLIP_HORIZONTAL, 0, 0);
      toast.show();
      return;
    }

    // An empty reading reaches this branch, so the alert is shown before finishing. writtenForm is
    // never checked and may also be empty.
    if(spokenForm.isEmpty())
    {
      SRLUtils.showSimpleAlert("\u8aad\u307f\u3092\u3042\u3068\u3067\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
          this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              _finishEditing(writtenForm, spokenForm);
            }
          });
    }else
    {
      _finishEditing(writtenForm, spokenForm);
    }
  }

  void _finishEditing(String writtenForm, String spokenForm)
  {
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putString("writtenForm", writtenForm);
    bundle.putString("spokenForm", spokenForm);

    // -1 means no position was passed. The result carries "position" only when the launching
    // intent gave a value of 0 or more.
    int position = getIntent().getIntExtra("position", -1);
    if(position >= 0)
    {
      bundle.putInt("position", position);
    }
    intent.putExtras(bundle);
    setResult(RESULT_OK, intent);
    finish();
  }
}
