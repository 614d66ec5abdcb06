/*
 * Lets the user pick a grade level for the kanji/kana display and switch two flags, ruby and Osaka
 * accent. The initial state comes from the intent extras "kanjikana_grade", "show_rubi" and
 * "show_osaka", and every change is written straight back into those extras of the same intent
 * given to setResult. getGradeLabel lets other code turn a stored grade code into its label.
 */
package jp.renranex.udtalk;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

public class SelectGradeActivity extends Activity {
    /**
     * Parallel to codes: the label at index i belongs to the code at index i, so both arrays must
     * keep the same order and length.
     */
    private static final String[] items = { "漢字かな混じり","すべてひらがな","小学１年生","小学２年生","小学３年生","小学４年生","小学５年生","小学６年生","中学生" };
    private static final String[] codes = { "","0","1","2","3","4","5","6","9" };

    /**
     * Linear search over codes, e.g. "3" sits at index 4 and returns items[4]; an unknown code
     * returns "", and a null code throws because equals is called on it.
     */
    public static String getGradeLabel(String code) {
        for(int i = 0; i < codes.length; i++) {
            if(code.equals(codes[i])) {
                return items[i];
            }
        }

        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_grade);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        ArrayAdapter<String> gradeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, items);
        ListView gradeListView = findViewById(R.id.gradeListView);
        gradeListView.setAdapter(gradeAdapter);

        // The intent must carry "kanjikana_grade", since grade.equals throws on null; the two
        // flags default to ruby on and Osaka off.
        String grade = getIntent().getStringExtra("kanjikana_grade");
        boolean showRubi = getIntent().getBooleanExtra("show_rubi", true);
        boolean showOsaka = getIntent().getBooleanExtra("show_osaka", false);
        for(int i = 0; i < codes.length; i++) {
            if(grade.equals(codes[i])) {
                gradeListView.setItemChecked(i, true);
            }
        }

        CheckBox showRubiCheckBox = findViewById(R.id.showRubiCheckBox);
        CheckBox showOsakaCheckBox = findViewById(R.id.showOsakaAccentCheckBox);
        showRubiCheckBox.setChecked(showRubi);
        boolean osakaEnabled = getIntent().getBooleanExtra("osakaEnabled", true);
        // When Osaka is not allowed the box is only disabled and show_osaka is not applied to it.
        if(osakaEnabled) {
            showOsakaCheckBox.setChecked(showOsaka);
        } else {
            showOsakaCheckBox.setEnabled(false);
        }
        showRubiCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            getIntent().putExtra("show_rubi", isChecked);
        });
        showOsakaCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            getIntent().putExtra("show_osaka", isChecked);
        });

        gradeListView.setOnItemClickListener((parent, view, position, id) -> {
            // The tapped row's code, not its label, is what gets stored.
            getIntent().putExtra("kanjikana_grade", codes[position]);
        });

        setResult(RESULT_CANCELED, getIntent());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
