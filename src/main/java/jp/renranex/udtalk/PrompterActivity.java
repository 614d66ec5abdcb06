/*
 * Shows the most recent utterance groups as white text on a black, title-less screen. It extends
 * RoomTalkActivity, whose getUtteranceGroupArrayList supplies the groups. The onDataReceived
 * override redraws the text through showText for each incoming UtteranceObject. The text size
 * comes from the text_size intent extra, with 20 as the default.
 */
package jp.renranex.udtalk;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.renranex.db.UtteranceObject;

public class PrompterActivity extends RoomTalkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is added, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_prompter);

        {
            // Blackens the content root so that the area around the text view is black too.
            ViewGroup rootViewGroup = this.findViewById(android.R.id.content);
            rootViewGroup.setBackgroundColor(Color.BLACK);
        }

        TextView utteranceView = this.findViewById(R.id.utteranceTextView);
        utteranceView.setTextColor(Color.WHITE);
        float textSize = this.getIntent().getFloatExtra("text_size", 20.0f);
        // setTextSize with a single argument treats the value as scaled pixels (sp).
        utteranceView.setTextSize(textSize);
        this.showText();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_prompter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDataReceived(UtteranceObject utteranceObject) {
        // Any exception thrown here, including inside showText, is swallowed, and the previous
        // text stays on screen.
        try {
            String uniq = utteranceObject.uniqueIdentifier;
            String phase = utteranceObject.phase;
            // Only the part before the first colon is kept. For example, "a:b" gives "a".
            String[] utteranceIdentifierComponents = utteranceObject.utteranceIdentifier.split(":");
            String utteranceIdentifier = utteranceIdentifierComponents[0];
            switch (phase) {
                case "created":
                    break;
                case "modified":
                    break;
                case "updated":
                    break;
                case "finalized":
                    break;
                case "direct":
                    break;
                case "segmented":
                    break;
                case "removed":
                    break;
            }


            this.showText();
        } catch (Exception e) {}
    }

    // Shows the text of the last three utterance groups
    public void showText() {
        StringBuilder builder = new StringBuilder();
        ArrayList<ArrayList<HashMap<String, Object>>> utteranceGroupArrayList = this.getUtteranceGroupArrayList();
        // With fewer than three groups, every group is shown. With five groups, the else branch
        // starts at index 2 and shows indices 2, 3 and 4.
        if (utteranceGroupArrayList.size() < 3) {
            for (ArrayList<HashMap<String, Object>> group : utteranceGroupArrayList) {
                StringBuilder textBuilder = new StringBuilder();
                for (HashMap<String, Object> hashObject : group) {
                    // Each map holds its UtteranceObject under the command key. Texts within a
                    // group are appended with no separator.
                    UtteranceObject utteranceObject = (UtteranceObject)hashObject.get("command");
                    textBuilder.append(utteranceObject.text);
                }
                builder.append(textBuilder.toString());
                // A blank line separates groups, and trim below removes the last one. Groups [A,B]
                // and [C] therefore give AB, a blank line, then C.
                builder.append("\n\n");
            }
        } else {
            for (int i = utteranceGroupArrayList.size() - 3; i < utteranceGroupArrayList.size(); i++) {
                ArrayList<HashMap<String, Object>> group = utteranceGroupArrayList.get(i);
                StringBuilder textBuilder = new StringBuilder();
                for (HashMap<String, Object> hashObject : group) {
                    UtteranceObject utteranceObject = (UtteranceObject) hashObject.get("command");
                    textBuilder.append(utteranceObject.text);
                }
                builder.append(textBuilder.toString());
                builder.append("\n\n");
            }
        }
        TextView textView = this.findViewById(R.id.utteranceTextView);
        textView.setText(builder.toString().trim());
    }
}
