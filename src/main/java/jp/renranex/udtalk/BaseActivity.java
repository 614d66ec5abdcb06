/*
 * Lets subclasses call MainActivity's static helpers for locales, business login info and the
 * shared dictionary as instance methods, each passing its arguments through and this activity as
 * the context.
 */
package jp.renranex.udtalk;

import android.app.Activity;

import jp.renranex.utils.SRLJSONObject;

public class BaseActivity extends Activity {
    public String getUsersLocaleIdentifier() {
        return MainActivity.getUsersLocaleIdentifier(this);
    }

    public String getTranslateLocaleIdentifier() {
        return MainActivity.getTranslateLocaleIdentifier(this);
    }

    public SRLJSONObject getCurrentBusinessLoginInfo() {
        return MainActivity.getCurrentBusinessLoginInfo(this);
    }

    public String getNearestLocaleIdentifer(String localeIdentifier) {
        return MainActivity.getNearestLocaleIdentifer(localeIdentifier, this);
    }

    public String getSharedDictionaryName(String fileName) {
        return MainActivity.getSharedDictionaryName(fileName, this);
    }

    public void removeFromSharingTalkNameDictionary(String word) {
        MainActivity.removeFromSharingTalkNameDictionary(word, this);
    }
}
