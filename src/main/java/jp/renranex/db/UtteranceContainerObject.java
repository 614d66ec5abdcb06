/*
 * Maps rows of the utteranceContainer table through ORMLite and offers static helpers over a list
 * of utterance items. Each item is a HashMap whose "command" entry holds an UtteranceObject. The
 * helpers join those objects' text, build coloured text arrays, merge extend results, and read
 * identifiers, phase, language and time from the first or last item. addUtteranceItem builds the
 * list without duplicate utterance identifiers, while getText and getTextArray report through
 * one-element boolean arrays used as output flags and also fill each object's empty extendResult.
 */
package jp.renranex.db;

import android.graphics.Color;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.renranex.utils.OxkConverter;
import jp.renranex.utils.SRLJSONArray;
import jp.renranex.utils.SRLJSONObject;

import org.json.JSONArray;

@DatabaseTable(tableName = "utteranceContainer")
public class UtteranceContainerObject {
    /**
     * Left null until ORMLite creates the row and writes back the generated key.
     */
    @DatabaseField(generatedId = true)
    Integer id;
    @DatabaseField
    public int order;
    @DatabaseField
    public String translate;
    @DatabaseField
    public String reverseTranslation;
    @DatabaseField
    public String translateLanguage;
    @DatabaseField
    public String utteranceGroupIdentifier;
    @DatabaseField
    public String translateExtendResult;
    @DatabaseField
    public Date timestamp;
    @DatabaseField
    public Date endTime;
    @DatabaseField
    public String connectionTitle;

    /**
     * Passes throwaway flag arrays, so only the joined text reaches the caller.
     */
    public static String getText(ArrayList<HashMap<String, Object>> utteranceList) {
        return getText(utteranceList, new boolean[]{false}, new boolean[]{false});
    }

    public static String getText(ArrayList<HashMap<String, Object>> utteranceList, boolean[] isFinalized) {
        return getText(utteranceList, isFinalized, new boolean[]{false});
    }

    /**
     * The flags are one-element arrays written in place: isFinalized is only ever set to false and
     * isOxk only to true, so the caller must set the starting values it wants, normally true and
     * false.
     */
    public static String getText(ArrayList<HashMap<String, Object>> utteranceList, boolean[] isFinalized, boolean[] isOxk) {

        StringBuilder text = new StringBuilder();
        for (HashMap<String, Object> cur : utteranceList) {
            UtteranceObject utt = (UtteranceObject) cur.get("command");

            if (utt.oxk == null || utt.oxk.equals("")) {
                // No language, Japanese or any zh code joins text with no separator, so parts "ab"
                // and "cd" give "abcd".
                if (utt.language == null ||
                        utt.language.equals("ja") ||
                        utt.language.startsWith("zh")) {
                    text.append(utt.text);
                    if (!"finalized".equals(utt.phase) && !"direct".equals(utt.phase)) {
                        isFinalized[0] = false;
                    }
                } else {
                    // space-separated languages: no trailing space after the last item
                    String trimedString = utt.text.trim();
                    // indexOf searches linearly and compares maps by content, so this test scans
                    // the list once per item; for parts " Hello " and "world" the result is "Hello
                    // world".
                    if (utteranceList.indexOf(cur) == utteranceList.size() - 1) {
                        text.append(trimedString);
                    } else {
                        text.append(trimedString);
                        text.append(" ");
                    }
                }
            } else {
                // Set before parsing, so the flag is true even when the oxk string has no Text key
                // and adds nothing to the text.
                isOxk[0] = true;
                SRLJSONObject json = new SRLJSONObject(utt.oxk);
                if (json.has("Text")) {
                    SRLJSONArray array = new SRLJSONArray();
                    // makeRawText receives a fresh empty array alongside the Text value; whatever
                    // that array holds afterward is what gets cached below.
                    text.append(OxkConverter.makeRawText(json.getString("Text"), array));
                    // Written only when empty, so a result already on the object is kept and a
                    // repeat call does not replace it.
                    if (utt.extendResult == null || utt.extendResult.equals("")) {
                        utt.extendResult = array.toString();
                    }
                }
            }
        }

        return text.toString();
    }

    public static SRLJSONArray getTextArray(ArrayList<HashMap<String, Object>> utteranceList, boolean[] isFinalized, boolean[] isOxk, HashMap<String, String> utteranceColorMap) {
        SRLJSONArray textArray = new SRLJSONArray();

        for (HashMap<String, Object> cur : utteranceList) {
            UtteranceObject utt = (UtteranceObject) cur.get("command");
            if (utt.oxk == null || utt.oxk.equals("")) {
                // Each plain utterance becomes one object with text and color keys, while oxk
                // utterances below get a text key only.
                SRLJSONObject textObj = new SRLJSONObject();
                textObj.put("text", utt.text);
                int color;
                // Black marks finalized or direct phases; any other phase, including null, gives
                // blue and clears isFinalized.
                if ("finalized".equals(utt.phase) || "direct".equals(utt.phase)) {
                    color = Color.BLACK;
                } else {
                    color = Color.BLUE;
                    isFinalized[0] = false;
                }
                // Presence in the map forces blue even for finalized text and does not clear
                // isFinalized; the map's values are never read.
                if (utteranceColorMap != null && utteranceColorMap.containsKey(utt.utteranceIdentifier)) {
                    color = Color.BLUE;
                }
                textObj.put("color", color);
                textArray.put(textObj);
            } else {
                isOxk[0] = true;
                SRLJSONObject json = new SRLJSONObject(utt.oxk);
                if (json.has("Text")) {
                    SRLJSONArray extendArray = new SRLJSONArray();
                    SRLJSONObject textObj = new SRLJSONObject();
                    textObj.put("text", OxkConverter.makeRawText(json.getString("Text"), extendArray));
                    textArray.put(textObj);

                    if (utt.extendResult == null || utt.extendResult.equals("")) {
                        utt.extendResult = extendArray.toString();
                    }
                }
            }
        }
        return textArray;
    }

    public static SRLJSONArray getExtendResult(ArrayList<HashMap<String, Object>> utteranceList) {
        JSONArray array = new JSONArray();
        for (HashMap<String, Object> cur : utteranceList) {
            UtteranceObject utt = (UtteranceObject) cur.get("command");
            // An item whose extendResult is null or not a JSON array throws here and is skipped by
            // the empty catch.
            try {
                // Elements are appended in list order: ["a"] then ["b","c"] give ["a","b","c"].
                JSONArray tmpArray = new JSONArray(utt.extendResult);
                for (int i = 0; i < tmpArray.length(); i++) {
                    array.put(tmpArray.get(i));
                }
            } catch (Exception ex) {
            }
        }

        return new SRLJSONArray(array);
    }

    public static String getUtteranceGroupIdentifier(ArrayList<HashMap<String, Object>> utteranceList) {
        if (utteranceList.size() == 0) return "";
        UtteranceObject utt = (UtteranceObject) utteranceList.get(0).get("command");
        // Takes the text before the first colon of the first item's identifier: "g7:2" gives "g7",
        // and an identifier with no colon is returned whole.
        return utt.utteranceIdentifier.split(":")[0];
    }

    /**
     * True as soon as any item carries the end flag, wherever it sits in the list; an empty list
     * gives false.
     */
    public static boolean isEndOfUtterance(ArrayList<HashMap<String, Object>> utteranceList) {
        if (utteranceList.size() == 0) return false;
        for (HashMap<String, Object> cur : utteranceList) {
            UtteranceObject utt = (UtteranceObject) cur.get("command");
            if (utt.endOfUtterance) {
                return true;
            }
        }
        return false;
    }

    public static String getOriginalText(ArrayList<HashMap<String, Object>> utteranceList) {
        StringBuilder text = new StringBuilder();
        for (HashMap<String, Object> cur : utteranceList) {
            UtteranceObject utt = (UtteranceObject) cur.get("command");
            // Joined with no separator; a null originalText appends the text "null".
            text.append(utt.originalText);
        }

        return text.toString();
    }

    /**
     * Phase and timestamp come from the last item, whereas the identifier, language and locale
     * helpers read the first; an empty list gives "" here and null for the timestamp.
     */
    public static String getPhase(ArrayList<HashMap<String, Object>> utteranceList) {
        if (utteranceList.size() == 0) return "";
        UtteranceObject utt = (UtteranceObject) utteranceList.get(utteranceList.size() - 1).get("command");
        return utt.phase;
    }

    public static Date getTimestamp(ArrayList<HashMap<String, Object>> utteranceList) {
        if (utteranceList.size() == 0) return null;
        UtteranceObject utt = (UtteranceObject) utteranceList.get(utteranceList.size() - 1).get("command");
        return utt.timestamp;
    }

    public static String getUniqueIdentifier(ArrayList<HashMap<String, Object>> utteranceList) {
        if (utteranceList.size() == 0) return "";
        UtteranceObject utt = (UtteranceObject) utteranceList.get(0).get("command");
        return utt.uniqueIdentifier;
    }

    public static String getSendingUniqueIdentifier(ArrayList<HashMap<String, Object>> utteranceList) {
        if (utteranceList.size() == 0) return "";
        UtteranceObject utt = (UtteranceObject) utteranceList.get(0).get("command");
        return utt.sendingUniqueIdentifier;
    }

    /**
     * Appends item unless an item with the same utteranceIdentifier is already present, in which
     * case the new item is dropped and the earlier one kept, so identifiers in the list stay
     * unique.
     */
    public static void addUtteranceItem(ArrayList<HashMap<String, Object>> utteranceList, HashMap<String, Object> item) {
        for (int i = 0; i < utteranceList.size(); i++) {
            HashMap<String, Object> cur = utteranceList.get(i);
            UtteranceObject curMessageObj = (UtteranceObject) cur.get("command");
            // Read inside the loop, so an empty list appends the item without looking at it.
            UtteranceObject newMessageObj = (UtteranceObject) item.get("command");
            if (curMessageObj.utteranceIdentifier.equals(newMessageObj.utteranceIdentifier)) {
                return;
            }
        }
        utteranceList.add(item);
    }

    public static String getLanguage(ArrayList<HashMap<String, Object>> utteranceList) {
        if (utteranceList.size() == 0) return "";
        UtteranceObject utt = (UtteranceObject) utteranceList.get(0).get("command");
        return utt.language;
    }

    /**
     * A null or empty localeIdentifier falls back to the first item's language, which may itself
     * be null.
     */
    public static String getLocaleIdentifier(ArrayList<HashMap<String, Object>> utteranceList) {
        if (utteranceList.size() == 0) return "";
        UtteranceObject utt = (UtteranceObject) utteranceList.get(0).get("command");
        if (utt.localeIdentifier == null || utt.localeIdentifier.equals("")) {
            return getLanguage(utteranceList);
        } else {
            return utt.localeIdentifier;
        }
    }

    /**
     * True if any item has a non-empty oxk string; unlike getText, this sets no flags.
     */
    public static Boolean isOxkData(ArrayList<HashMap<String, Object>> utteranceList) {
        boolean isOxk = false;
        for (HashMap<String, Object> cur : utteranceList) {
            UtteranceObject utt = (UtteranceObject) cur.get("command");
            if (utt.oxk != null && !utt.oxk.equals("")) {
                isOxk = true;
                new SRLJSONObject(utt.oxk);
            }
        }
        return isOxk;
    }
}
