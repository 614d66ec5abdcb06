/*
 * Converts recognizer result strings into per-sentence candidate lists and renders them back into
 * strings. Sentences are separated by '|', candidates by spaces, and a candidate may carry a
 * property after ':'. parseNBestString runs each hypothesis through parseString, whose output
 * feeds makeResultString or makeResultStringArray. The public static fields are shared settings,
 * so changing them affects every later call.
 */
package com.peldato.dsr.mobiletoolkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AmiResultParser {

    /**
     * When true, rendered candidates keep their ':' property suffix; otherwise it is cut off.
     */
    static public boolean mDetailResult;
    /**
     * Caps candidates kept per sentence; at 1 with details off, makeResultString also turns
     * underscores into spaces.
     */
    static public int mMaxCandidate = 1;
    static public int mMaxResult = 100;
    static public String NAME_TAG = "<name>";

    static public List<List<String>> parseString(String str) {

        List<List<String>> resultList = new ArrayList<List<String>>();

        String sentences[] = str.split("\\|");

        // 各文を配列に
        for (String sentence : sentences) {
            // 「<->」で始まる文字列を除外
            if (sentence.length() > 3) {
                String head = sentence.substring(0, 3);
                if(head.equals("<->")) {
                    continue;
                }
            }

            String tokens[] = sentence.split(" ");
            List<String> list = new ArrayList<String>(Arrays.asList(tokens));

            // \x02・\x03で区切られたtokenは分割する
            for(int i = 0; i < list.size(); i ++) {
                String token = list.get(i);
                int index = token.indexOf(':');
                String[] subtokens = null;
                // Only the part before ':' is split, and the property is reattached to each piece:
                // a\x02b:p becomes a:p and b:p in place.
                if(index == -1) subtokens = token.split("[\\x02\\x03]");
                else subtokens = token.substring(0, index).split("[\\x02\\x03]");
                if(subtokens.length > 1) {
                    list.remove(i);
                    String wordProperty = "";
                    if(index > 0) wordProperty = token.substring(index);
                    int pos = i;
                    for(String subtoken : subtokens) list.add(pos++, subtoken + wordProperty);
                    // Re-reading slot i lets the "<->" check below apply to the first piece; later
                    // pieces are checked as the loop reaches them.
                    token = list.get(i);
                }


                String[] parts = token.split("\\p{Blank}|\\n|\\r");
                if (parts[0].length() > 3) {
                    String head = parts[0].substring(0, 3);
                    if(head.equals("<->")) {
                        list.remove(i);
                        i--;
                    }
                }
            }

            //同一単語はまとめる
            for(int i = 1; i < list.size(); i ++) {
                String target = list.get(i);
                int index = target.indexOf(':');
                if(index > 0 ) {
                    target = target.substring(0, index);
                };
                for(int j = 0; j < list.size(); j ++) {
                    if(i == j) continue;
                    String other = list.get(j);
                    index = other.indexOf(':');
                    if (index > 0) {
                        other = other.substring(0, index);
                    };
                    if(target.equals(other)) {
                        list.remove(i);
                        i--;
                        break;
                    }
                }
            }

            // Sentences left with no tokens are not added.
            List<String> subList = list.subList(0, Math.min(list.size(), mMaxCandidate));
            if(subList.size() > 0) resultList.add(subList);
        }


        return resultList;
    }

    static public List<List<List<String>>> parseNBestString(String str, List<Float> scoreList) {

        List<List<List<String>>> resultList = new ArrayList<List<List<String>>>();

        if(str.length() > 0) {
            // The first character is dropped and the rest split on \x02 into groups of three
            // fields: text, score, and one unused here.
            String splits[] = str.substring(1).split("\\x02");

            //一要素飛ってまずは文字列情報から取る
            for(int i = 0; i < splits.length; i += 3) {
                List<List<String>> parsed = AmiResultParser.parseString(splits[i]);
                if(parsed != null && parsed.size() > 0) {
                    resultList.add(parsed);
                    // A score is added only when its text yields sentences, keeping scoreList
                    // aligned with resultList.
                    if(scoreList != null) scoreList.add(Float.parseFloat(splits[i + 1]));
                }
            }
        }
        return resultList;
    }

    static public String makeResultString(List<List<String>> resultList) {
        StringBuilder sb = new StringBuilder();

        // 各文
        for (List<String> candidates : resultList) {
            // 候補を\001で繋ぐ
            for (String candidate : candidates) {
                if(mDetailResult) sb.append(candidate);
                else {
                    int index = candidate.indexOf(':');
                    if(index == -1) sb.append(candidate);
                    else sb.append(candidate.substring(0, index));
                }
                // For example, [[a:p, b], [c]] with details off renders as a\001b|c| with each
                // sentence ending in '|'.
                sb.append('\001');
            }
            int index = sb.length() - 1;
            if(sb.charAt(index) == '\001') sb.deleteCharAt(index);

            // 文を|で繋ぐ
            sb.append('|');
        }

        int index = sb.length() - 1;
        if(index > 0 && sb.charAt(index) == ' ') sb.deleteCharAt(sb.length() - 1);

        if(!mDetailResult && mMaxCandidate == 1) return sb.toString().replace("_", " ");

        return sb.toString();
    }

    public static List<String> makeResultStringArray(List<List<String>> list) {

        // An empty list gives null; otherwise each combination of one candidate per sentence is
        // built depth-first, so [[a, b], [c]] gives "a c " and "b c ".
        if(list.size() == 0) return null;

        ArrayList<String> results = new ArrayList<String>();
        treeBuild("", 0, list, results);

        return results;
    }

    static private void treeBuild(String parent, int level, List<List<String>> list, List<String> result) {
        for(String child : list.get(level)) {
            // Checked before every child at every depth, so the total never exceeds mMaxResult.
            if(result.size() >= mMaxResult) return;
            if(!mDetailResult) {
                int index = child.indexOf(':');
                if(index >= 0) child = child.substring(0, index);
            }
            if(list.size() > level + 1) treeBuild(parent + child + " ", level + 1, list, result);
            else result.add(parent + child + " ");
        }
    }

    public static List<String> removeDuplicateStrings(List<String> resultList) {
        List<String> strippedResults = new ArrayList<String>();
        for (String result : resultList) {
            // Comparison ignores NAME_TAG, so "<name>Tom" duplicates "Tom".
            strippedResults.add(result.replace(NAME_TAG, ""));
        }
        // Walking backward keeps indexes valid while removing from both lists; the first
        // occurrence survives, and the caller's list is changed and returned.
        for (int i = strippedResults.size() - 1; i > 0; i--) {
            String result = strippedResults.get(i);
            if (strippedResults.indexOf(result) != i) {
                strippedResults.remove(i);
                resultList.remove(i);
            }
        }
        return resultList;
    }


    public static String removeSpaces(String result) {
        StringBuilder sb = new StringBuilder();
        for(int idx = 0; idx < result.length(); idx++) {
            char ch = result.charAt(idx);
            if(ch != ' ') sb.append(ch);
            else {
                // A space survives only between two upper- or lower-case letters, so "New York"
                // keeps it, "東京 タワー" loses it, and leading or trailing spaces always go.
                if(idx < result.length() - 1 && idx > 0) {
                    char pre = result.charAt(idx - 1);
                    char next = result.charAt(idx + 1);
                    if((Character.isUpperCase(pre) || Character.isLowerCase(pre)) && (Character.isUpperCase(next) || Character.isLowerCase(next))) {
                        sb.append(ch);
                    }
                }
            }
        }

        return sb.toString();
    }
}
