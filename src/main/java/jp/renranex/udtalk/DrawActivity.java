/*
 * Lets the user draw on a DrawView and hands the drawing back through static fields. A switch
 * toggles a guide grid; its state is written to preferences and also picks the tutorial text. Send
 * copies the view's bitmap into the static bitmap field, sets RESULT_OK and finishes, while undo
 * delegates to the view. The stored "black_background" flag switches the view to background index
 * 1 and the text to white.
 */
package jp.renranex.udtalk;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.HashMap;

import jp.renranex.view.DrawView;

public class DrawActivity extends Activity {
  /**
   * Static, so the result outlives finish; it holds the last sent drawing until the next send
   * overwrites it.
   */
  public static Bitmap    bitmap;
  public static HashMap<String, Object> item;
  UDTPreferences _preferences;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_draw);
    _preferences = new UDTPreferences(this);

    ActionBar actionBar =   getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

    Switch    lineModeSwitch = findViewById(R.id.lineModeSwitch);
    DrawView    drawView = findViewById(R.id.drawView);
    TextView    tutorialTextView = findViewById(R.id.tutorialTextView);

    // The listener is attached before the stored value is applied. If that value differs from the
    // switch's initial state, setChecked fires the listener, and the grid, stored flag and
    // tutorial text all follow.
    lineModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
      drawView.showGrid(lineModeSwitch.isChecked());

      UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();
      editor.putBoolean("drawLineMode",lineModeSwitch.isChecked());
      editor.commit();

      updateTutorial();
    });
    // Defaults to true, so grid mode is on at first launch.
    lineModeSwitch.setChecked(sp.getBoolean("drawLineMode",true));
    // Also called directly, because setChecked does not fire the listener when the value is
    // unchanged. The showGrid call below covers the same case for the grid.
    updateTutorial();

    drawView.showGrid(lineModeSwitch.isChecked());

    if(sp.getBoolean("black_background",false))
    {
      drawView.setBackgroundColorIndex(1);
      lineModeSwitch.setTextColor(Color.WHITE);
      tutorialTextView.setTextColor(Color.WHITE);
    }


  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_draw, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.action_settings) {
      return true;
    }else if(id==android.R.id.home){
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  public void onSendButtonClick(View view) {
    // The result is set before finish, and the bitmap is copied out of the view before the
    // activity closes.
    setResult(RESULT_OK,getIntent());
    DrawView drawView = findViewById(R.id.drawView);
    bitmap = drawView.getBitmap();
    finish();
  }

  public void onUndoButtonClick(View view) {
    DrawView drawView = findViewById(R.id.drawView);
    drawView.undo();
  }

  /**
   * A checked switch shows the along-the-lines tutorial; an unchecked one shows the draw-in-centre
   * tutorial.
   */
  void updateTutorial()
  {
    Switch    lineModeSwitch = findViewById(R.id.lineModeSwitch);
    TextView    tutorialTextView = findViewById(R.id.tutorialTextView);

    if(lineModeSwitch.isChecked())
    {
      tutorialTextView.setText(R.string.tutorial_along_this_lines);
    }else
    {
      tutorialTextView.setText(R.string.tutorial_draw_center);
    }
  }
}
