/*
 * Shows the menu layout and adds no behaviour of its own.
 */
package jp.renranex.udtalk;

import android.app.Activity;
import android.os.Bundle;

public class MenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
    }
}
