/*
 * Lets the user pick one locale identifier and saves it under a preference key taken from the
 * launching intent, along with the fallback value and the label for the "-" entry. A radio group
 * switches between the full language list (one category ordered by country, then language, the
 * other by display name) and a list of recent picks kept in _selectedLocaleIdentifierArray. A
 * submitted search reloads the full list filtered by the search word. loadLocaleIdentifier
 * rebuilds both mLocaleIdentifiers and the list adapter each time, and the item click reads
 * mLocaleIdentifiers by row index, so the two always describe the same rows. The recent picks are
 * read from preferences in onCreate and written back, with the checked category, in onPause.
 */
package jp.renranex.udtalk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import jp.renranex.utils.SRLJSONArray;
import jp.renranex.utils.SRLJSONObject;
import jp.renranex.utils.SRLTranslator;

public class SelectLanguageActivity extends BaseActivity {

    /**
     * Identifiers shown in the list, in row order. Null until the first loadLocaleIdentifier call,
     * and replaced on every reload.
     */
    ArrayList<String> mLocaleIdentifiers = null;
    /**
     * Recent picks, oldest first, at most 10 entries and never containing "-".
     */
    ArrayList<String> _selectedLocaleIdentifierArray;
    UDTPreferences _preferences;
    /**
     * Preference key that the chosen identifier is saved under, supplied by the caller's intent.
     */
    String _preferenceKey = "";
    String _defaultSelection = "";  // preferenceに入れるidentifier
    String _defaultName = "";       // 「設定画面に表示する」言語
    String _searchWord = "";        // 検索ボックスの文字列
    Handler _handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_language);
        _preferences = new UDTPreferences(this);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        _preferenceKey = intent.getStringExtra("preferenceKey");
        _defaultSelection = intent.getStringExtra("defaultSelection");
        _defaultName = intent.getStringExtra("defaultName");

        RadioGroup rg = findViewById(R.id.selectLanguageCategoryRadioGroup);

        // 言語設定のキャッシュを読み込む
        _selectedLocaleIdentifierArray = new ArrayList<String>();
        // With nothing stored yet, the default "-,ja-JP,en-US" gives the list [ja-JP, en-US],
        // because "-" and empty pieces are skipped below. A value saved by onPause such as
        // "ja-JP,en-US," reads back the same way.
        String[] splitStr  = _preferences.getString("selected_locale_identifiers", "-,ja-JP,en-US").split(",");
        for (String s:splitStr) {
            if (!s.equals("") && !s.equals("-") ) {
                _selectedLocaleIdentifierArray.add(s);
            }
        }

        // The saved category is checked before the listener is attached, so this check starts no
        // reload; the explicit load two lines down fills the list instead.
        rg.check(_preferences.getInt("select_language_category",  R.id.selectLanguageCategoryRadio0));
        rg.setOnCheckedChangeListener((group, id) -> {
            // A category change keeps the current search word, so the filter stays in effect.
            loadLocaleIdentifier(id, _searchWord);
        });
        loadLocaleIdentifier(_preferences.getInt("select_language_category",  R.id.selectLanguageCategoryRadio0), _searchWord);

        ListView languageListView = findViewById(R.id.languageListView);
        languageListView.setOnItemClickListener((parent, view, index, id) -> {
            UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();
            // The identifier is saved even when it is "-", so picking the default row stores "-"
            // itself.
            editor.putString(_preferenceKey, mLocaleIdentifiers.get(index));
            editor.commit();

            // 言語設定のキャッシュ更新
            String identifier = mLocaleIdentifiers.get(index);

            // Adds the pick to the recent list unless it is "-" or already there, and drops the
            // oldest entry once the list passes 10. For example, an 11th new pick removes index 0.
            // The list reaches preferences only in onPause, which runs after finish().
            if (!identifier.equals("-")) {
                if (!_selectedLocaleIdentifierArray.contains(identifier)) {
                    _selectedLocaleIdentifierArray.add(identifier);
                    if (_selectedLocaleIdentifierArray.size() > 10) {  // キャッシュは最大10件
                        _selectedLocaleIdentifierArray.remove(0);
                    }
                }
            }
            // No result is set; the caller reads the choice back from preferences.
            finish();
        });

        SearchView sv = findViewById(R.id.searchView);
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // The reload always uses category 1, so matches are ordered by display name
                // whichever radio button is checked, and the radio group itself is not changed.
                _searchWord = s;
                loadLocaleIdentifier(R.id.selectLanguageCategoryRadio1, _searchWord);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                // Typing alone leaves _searchWord and the list unchanged; only a submitted query
                // filters.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the recent list as each identifier followed by a comma, e.g. [ja-JP, en-US]
        // becomes "ja-JP,en-US,", which is the format onCreate splits.
        UDTPreferences.UDTPreferencesEditor editor = _preferences.edit();
        RadioGroup rg = findViewById(R.id.selectLanguageCategoryRadioGroup);
        editor.putInt("select_language_category", rg.getCheckedRadioButtonId());

        // 言語設定のキャッシュ保存
        StringBuilder sb = new StringBuilder();
        for (String s : _selectedLocaleIdentifierArray) {
            sb.append(s).append(",");
        }
        editor.putString("selected_locale_identifiers", sb.toString());
        editor.commit();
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

    /**
     * Holds one map per row, with the keys "currentName", "nativeName", "localeIdentifier" and
     * "check", and draws every row from the two-line single-choice layout.
     */
    class LanguageItemAdapter extends ArrayAdapter<HashMap<String, String>> {
        public LanguageItemAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With a view type count of 1, getItemViewType gives 0, so a new row view is always
            // inflated when no recycled view is passed in.
            int type = getItemViewType(position);
            if(convertView == null) {
                if(type == 0) {
                    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.two_line_single_choice_layout, null);
                }
            }
            HashMap<String,String> item = this.getItem(position);
            ImageView flag = convertView.findViewById(R.id.flagImageView);
            CheckedTextView name = convertView.findViewById(R.id.nameManTextView);
            TextView nameSub = convertView.findViewById(R.id.nameSubTextView);
            TextView enableGen = convertView.findViewById(R.id.enableReadingTextView);
            TextView enableSR = convertView.findViewById(R.id.enableSpeechRecognitionTextView);

            // Both badges are hidden first, because a recycled row may still show the ones from
            // its previous item.
            enableGen.setVisibility(View.INVISIBLE);
            enableSR.setVisibility(View.INVISIBLE);

            name.setText(item.get("currentName"));
            nameSub.setText(item.get("nativeName"));

            Boolean isThirdParty = isThirdPartySR();
            // The first row gets no badges and its flag is cleared, whichever identifier was
            // sorted into it.
            if (position != 0) {
                Boolean isAmi = isPeldaToSR(item.get("localeIdentifier"));
                // When some mode data is third-party, the recognition badge also shows for
                // languages MainActivity reports as supported. Otherwise only a mode-data match
                // shows it.
                if (isThirdParty) {
                    if (isAmi || MainActivity.isSpeechRecognition(item.get("localeIdentifier"))) {
                        enableSR.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (isAmi) {
                        enableSR.setVisibility(View.VISIBLE);
                    }
                }

                if (MainActivity.isSpeechGeneration(item.get("localeIdentifier"))) {
                    enableGen.setVisibility(View.VISIBLE);
                }
                Locale locale = MainActivity.createLocale(item.get("localeIdentifier"));
                // The flag drawable name is built from the locale's country code; a locale with
                // country US looks up "flags_US".
                Integer flagId = MainActivity.getDrawableId(String.format("flags_%s", locale.getCountry()), SelectLanguageActivity.this);
                flag.setImageResource(flagId);
            } else {
                flag.setImageBitmap(null);
            }
            // "check" is "1" only on the row matching the saved preference, which is set in
            // loadLocaleIdentifier.
            name.setChecked(item.get("check").equals("1"));
            return(convertView);
        }
    }

    /**
     * Mode data come from the business login's "modeDatas" when logged in, and otherwise from the
     * JSON string stored in preferences. The result is true as soon as an entry's localeIdentifier
     * starts with the argument: an entry "en-US" matches both "en" and "en-US".
     */
    public Boolean isPeldaToSR(String localeIdentifier) {
        SRLJSONObject login = getCurrentBusinessLoginInfo();
        String mds = _preferences.getString("PeldaToProperties_modeDatas", "");
        SRLJSONArray modeDatas = null;
        if (login != null) {
            modeDatas = login.getJSONArray("modeDatas");
        } else {
            modeDatas = new SRLJSONArray(mds);
        }
        if (modeDatas == null) { return false; }

        for (int i = 0; i < modeDatas.length(); i++) {

            SRLJSONObject md = modeDatas.getJSONObject(i);
            String li = md.getString("localeIdentifier");
            // Entries without a localeIdentifier are skipped rather than ending the search.
            if (li != null) {
                if (li.startsWith(localeIdentifier)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if any mode-data entry's language starts with "keyboard". Mode data come from the same
     * sources as in isPeldaToSR.
     */
    public Boolean isThirdPartySR() {
        SRLJSONObject login = getCurrentBusinessLoginInfo();
        String mds = _preferences.getString("PeldaToProperties_modeDatas", "");
        SRLJSONArray modeDatas = null;
        if (login != null) {
            modeDatas = login.getJSONArray("modeDatas");
        } else {
            modeDatas = new SRLJSONArray(mds);
        }
        if (modeDatas == null) { return false; }

        for (int i = 0; i < modeDatas.length(); i++) {

            SRLJSONObject md = modeDatas.getJSONObject(i);
            String language = md.getString("language");
            // Returns true on the first entry whose language begins with "keyboard"; a null list
            // gives false.
            if (language.startsWith("keyboard")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds mLocaleIdentifiers for a category and filter in four steps: choose the source list,
     * filter, sort, then fill a new adapter and scroll to the saved choice. Names are localised
     * with the user's locale from getUsersLocaleIdentifier.
     */
    void loadLocaleIdentifier(int categoryId, String filter) {

        // ローカライズされた国・言語
        Locale local = MainActivity.createLocale(getUsersLocaleIdentifier());

        SRLJSONObject login = getCurrentBusinessLoginInfo();

        // Without a business login, translation is never limited.
        Boolean limitedTranslation = false;
        if (login != null) {
            limitedTranslation = login.getBoolean("LimitedTranslation");
        }

        if (categoryId == R.id.selectLanguageCategoryRadio0 || categoryId == R.id.selectLanguageCategoryRadio1) {
            // Both full-list categories start from the translator's identifiers. When translation
            // is not limited, speech-recognition languages that are missing from it are appended,
            // with duplicates skipped.
            mLocaleIdentifiers = SRLTranslator.getLocaleIdentifier(limitedTranslation);
            if (!limitedTranslation) {
                for (String s:MainActivity.getSpeechRecognitionSupportedLanguages()) {
                    if (!mLocaleIdentifiers.contains(s)) {
                        mLocaleIdentifiers.add(s);
                    }
                }
            }

        } else {
            // Any other category shows the recent picks. Under limited translation, picks the
            // member may not use are removed from the field itself, so onPause then saves the
            // pruned list.
            if (limitedTranslation) {
                // 会員が利用できる言語だけをキャッシュから取り出す
                ArrayList<String> memberLocaleIdentifiers = SRLTranslator.getLocaleIdentifier(limitedTranslation);
                ArrayList<String> newIdentifiers = new ArrayList<String>();

                for (String s : _selectedLocaleIdentifierArray) {
                    if (memberLocaleIdentifiers.contains(s)) {
                        newIdentifiers.add(s);
                    }
                }
                _selectedLocaleIdentifierArray = newIdentifiers;
            }
            // The copy keeps the "-" entry and later filtering out of the recent list.
            mLocaleIdentifiers = new ArrayList<String>(_selectedLocaleIdentifierArray);
            mLocaleIdentifiers.add("-");  // 設定画面に表示する
        }

        // 検索
        if (!filter.equals("")) {
            ArrayList<String> newIdentifiers = new ArrayList<String>();
            for (String s: mLocaleIdentifiers) {
                if (s.equals("-")) {
                    newIdentifiers.add(s);
                    continue;
                }

                Locale l = MainActivity.createLocale(s);

                String nameInUsersLocale = l.getDisplayName(local);
                String nativeName = l.getDisplayName(l);
                String englishName = l.getDisplayName(Locale.US);
                if (nameInUsersLocale.toLowerCase().contains(filter.toLowerCase()) || nativeName.toLowerCase().contains(filter.toLowerCase()) || englishName.toLowerCase().contains(filter.toLowerCase()) || s.toLowerCase().contains(filter.toLowerCase())) {
                    newIdentifiers.add(s);
                }
            }
            mLocaleIdentifiers = newIdentifiers;
        }

        // ソート
        if (categoryId == R.id.selectLanguageCategoryRadio0) {
            // 国・言語順
            Collections.sort(mLocaleIdentifiers, (o1, o2) -> {
                // Category 0 compares "Country(Language)" strings built in the user's locale,
                // after the no-country rule below.
                String opt1Country = MainActivity.createLocale(o1).getDisplayCountry(local);
                String opt2Country = MainActivity.createLocale(o2).getDisplayCountry(local);
                String opt1Language  = MainActivity.createLocale(o1).getDisplayLanguage(local);
                String opt2Language  = MainActivity.createLocale(o2).getDisplayLanguage(local);

                // Identifiers with no country sort after all those that have one, and "-" is
                // exempt from this rule. When both lack a country, the names below decide.
                boolean opt1NoCountry = !o1.equals("-") && opt1Country.equals("");  // 国が空
                boolean opt2NoCountry = !o2.equals("-") && opt2Country.equals("");  // 国が空
                if (opt1NoCountry != opt2NoCountry) {
                    return opt1NoCountry ? 1 : -1;
                }

                // compareTo orders by character code, not by locale collation, e.g.
                // "Japan(Japanese)" comes before "United States(English)".
                String s1 = String.format("%s(%s)", opt1Country, opt1Language);
                String s2 = String.format("%s(%s)", opt2Country, opt2Language);

                return s1.compareTo(s2);
            });

        } else {
            // アルファベット順
            Collections.sort(mLocaleIdentifiers, (o1, o2) -> MainActivity.createLocale(o1).getDisplayName(local).compareTo(MainActivity.createLocale(o2).getDisplayName(local)));
        }

        ListView lv = findViewById(R.id.languageListView);
        LanguageItemAdapter adapter = new LanguageItemAdapter(this);
        int index = 0;
        // If the saved value is not in the list, no row is checked and the list scrolls to the
        // top.
        int selectedIndex = 0;

        for (String s : mLocaleIdentifiers ) {
            HashMap<String,String> map = new HashMap<String, String>();

            if (s.equals("-")) {  // 設定画面に表示する
                // The "-" row shows the caller's label and no second line.
                map.put("currentName", _defaultName);
                map.put("nativeName", "");

            } else {
                String cName = "";
                String nName = "";

                if (categoryId == R.id.selectLanguageCategoryRadio0) {
                    // 国優先
                    String country = MainActivity.createLocale(s).getDisplayCountry(local);
                    String countryNative = MainActivity.createLocale(s).getDisplayCountry(MainActivity.createLocale(s));
                    String language  = MainActivity.createLocale(s).getDisplayLanguage(local);
                    String languageNative  = MainActivity.createLocale(s).getDisplayLanguage(MainActivity.createLocale(s));

                    // A locale without a country is shown with "#", e.g. "#(Japanese)".
                    if (country.equals("")) {
                        country = "#";
                    }
                    if (countryNative.equals("")) {
                        countryNative = "#";
                    }

                    cName = String.format("%s(%s)", country, language);
                    nName = String.format("%s(%s)", countryNative, languageNative);

                } else {
                    // アルファベット優先
                    cName = MainActivity.createLocale(s).getDisplayName(local);
                    nName = MainActivity.createLocale(s).getDisplayName(MainActivity.createLocale(s));
                }

                map.put("currentName", cName);
                map.put("nativeName", nName);
            }

            map.put("localeIdentifier", s);

            // Before anything is saved, the caller's default is compared instead, so with "-" as
            // the default the "-" row is checked.
            if (_preferences.getString(_preferenceKey,_defaultSelection).equals(s)) {
                map.put("check", "1");
                selectedIndex = index;
            } else {
                map.put("check", "0");
            }
            adapter.add(map);
            index++;
        }

        lv.setAdapter(adapter);
        // Scrolls so that the checked row is at the top of the list.
        lv.setSelection(selectedIndex);
    }

}
