/*
 * Sends text to web translation and language-detection services, and maps locale identifiers to
 * the language codes those services take. detect and translate build request URLs or bodies and
 * hand them to WebApiAsyncTask, whose results come back through DetectionDelegate or
 * TranslatorDelegate. detectLanguage wraps detect into a blocking call, with the shared static
 * _language carrying the answer. translate chooses its route by the provider string; the
 * SRL_PROVIDER_KODENSHA route first cuts long English into chunks with separateEnglishText, which
 * reads tokens that loadSepalatorTokens must already have loaded. The other static helpers convert
 * locale identifiers, build locale lists and display labels, and read a string element from XML.
 */
package jp.renranex.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.renranex.udtalk.MainActivity;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SRLTranslator {
    public static final String SRL_PROVIDER_GOOGLE = "Google";
    public static final String SRL_PROVIDER_KODENSHA = "Kodensha";

    /**
     * Callback base for translate; onCompletion does nothing unless overridden, and it receives
     * the same locales that were passed to translate.
     */
    public static class TranslatorDelegate{
        protected void onCompletion(String translatedString, Locale srcLocale, Locale dstLocale) {
        }
    }

    /**
     * Callback base for detect; the language is a service code, or null when nothing was detected
     * or any step failed.
     */
    public static class DetectionDelegate{
        protected void onCompletion(String language) {
        }
    }

    //現在はGoogle Apiのみサポート
    public static void detect(String srcText, final String translatorProvider, final DetectionDelegate delegate){
        // Only the Google provider is handled; for any other provider the delegate is never
        // called.
        if (translatorProvider.equals(SRL_PROVIDER_GOOGLE)) {
            try{
                String[] words = srcText.split(" ");
                StringBuilder builder = new StringBuilder();

                // Takes leading whole words while the running length plus the next word stays at
                // most 10; e.g. "hello world again" keeps "hello " because 6 + 5 exceeds 10.
                for(String word : words){
                    if(builder.length() + word.length() <= 10){
                        builder.append(word);
                        builder.append(" ");
                    }
                    else{
                        break;
                    }
                }
                // When the first word alone is over 10 characters nothing was taken, so it is used
                // whole and cut to 10 at the encode step; "internationalization" is sent as
                // "internatio".
                if(builder.length()==0){
                    builder.append(words[0]);
                }

                String trimedText =builder.toString().trim();
                // Happens when the leading words are empty, as in " verylongword": the split gives
                // "" and then the long word, so the builder holds one space, which trims to
                // nothing.
                if(trimedText.length()==0){
                    //もし途中で取り切れてしまっていたら
                    delegate.onCompletion(null);
                    return;
                }

                // The query is URL-encoded as UTF-8; the ternary cuts only in the case where a
                // long first word was taken whole.
                String urlString =  String.format("https://translation.googleapis.com/language/translate/v2/detect?q=%s&key=YOUR_GOOGLE_API_KEY",
                        URLEncoder.encode( (trimedText.length()>10) ? trimedText.substring(0, 10) : trimedText, "UTF-8"));

                // onFinishInBackground runs on the task's worker thread, so this delegate is
                // called off the main thread, unlike translate's delegates.
                new WebApiAsyncTask( urlString, null, null){
                    @Override
                    protected void onFinishInBackground(ArrayList<HashMap<String, String>> urlResultHashMaps) {
                        try {
                            // 通信結果取得
                            HashMap<String, String> param = urlResultHashMaps.get(0);
                            //リザルト検査
                            if (Boolean.parseBoolean(param.get("result").toString())) {
                                // Reached only when the body was read; a "false" result, an empty
                                // detections array or any parse failure gives null.
                                SRLJSONObject paramJSON = new SRLJSONObject(param.get("parameters"));
                                SRLJSONArray detectionedJSONArray =paramJSON.getJSONObject("data").getJSONArray("detections");
                                if (detectionedJSONArray.length() != 0) {
                                    // Takes the first candidate of the first detection; "und" from
                                    // the service is reported as null.
                                    String lang = detectionedJSONArray.getJSONArray(0).getJSONObject(0).getString("language");
                                    if(lang.equals("und")){
                                        lang = null;
                                    }
                                    delegate.onCompletion(lang);
                                }
                                else{
                                    delegate.onCompletion(null);
                                }
                            } else {
                                delegate.onCompletion(null);
                            }
                        }
                        catch (Exception ex){
                            // An answer that can't be read is no detection.
                            ex.printStackTrace();
                            delegate.onCompletion(null);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            catch (Exception ex){
                ex.printStackTrace();
                // A request that can't be made is no detection; detectLanguage waits for this.
                delegate.onCompletion(null);
            }
        }
    }

    //大雑把な言語推定メソッド
    // Synchronized, as the answer passes through the shared _language.
    public static synchronized String detectLanguage(String srcString){

        // The semaphore starts with one permit and the first acquire takes it, so the second
        // acquire blocks until onCompletion releases it; this turns detect's callback into a
        // return value.
        final Semaphore semaphore = new Semaphore(1);
        try{
            semaphore.acquire(1);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        // If detect fails before the task starts, its catch calls this delegate at once on this
        // thread, so the permit is released before the second acquire and the call returns null
        // without waiting.
        detect(srcString, SRLTranslator.SRL_PROVIDER_GOOGLE,  new DetectionDelegate(){
            @Override
            protected void onCompletion(String language){
                _language = language;
                semaphore.release();
            }
        });

        String language = null;
        try{
            semaphore.acquire(1);
            language = _language;
        } catch (Exception ex){
            ex.printStackTrace();
        }
        // Cleared so that a later call cannot see this result.
        _language = null;
        return language;
    }

    /**
     * Carries the callback's answer back into detectLanguage; it is written and read only during a
     * call of that method.
     */
    static String _language;
    /**
     * Reports the translation of srcString through delegate. It returns at once: results arrive
     * later in onPostExecute on the main thread, or immediately for empty text or equal languages.
     * accessCode, the tokens and the profile id only shape the request.
     */
    public static void translate(final String srcString, final Locale srcLocale, final Locale dstLocale, final String translatorProvider, final String googleTranslatorAPIKey, final String accessCode, final boolean isActiveUDtalkTranslate, final String UDtalkProfileId, final String tokenOfUDTalk, final String secretOfUDTalk, final TranslatorDelegate delegate){
        if(srcString.equals("")){
            //変換の必要なし
            delegate.onCompletion("", srcLocale, dstLocale);
            return;
        }
        if (translatorProvider.equals(SRL_PROVIDER_KODENSHA)) {
            //ロケール識別子を高電社の言語コードに変換
            String srcLanguage = convertToKodenshaLanguageCodeFromLocaleIdentifier(MainActivity.getLocaleIdentifier(srcLocale));
            String dstLanguage = convertToKodenshaLanguageCodeFromLocaleIdentifier(MainActivity.getLocaleIdentifier(dstLocale));

            String appendedSrcString = srcString;
            // For these three codes the text is made to end in one "。", with trailing periods
            // removed first; e.g. "はい.." becomes "はい。", and "はい。" is left as it is.
            if(srcLanguage.equals("ja") || srcLanguage.equals("zh") || srcLanguage.equals("tw")){
                // Text of periods only is left empty here, and then becomes "。".
                while (appendedSrcString.endsWith(".")) {
                    appendedSrcString = appendedSrcString.substring(0, appendedSrcString.length() - 1);
                }
                //もし最後が。ではないなら
                if (!appendedSrcString.endsWith("。")) {
                    appendedSrcString += "。";
                }
            }
            else {
                // srcString is known to be non-empty here, so its last character exists; e.g.
                // "Hello" is sent as "Hello.".
                if (!srcString.substring(srcString.length() - 1).equals(".")) {
                    appendedSrcString = appendedSrcString + ".";
                }
            }

            // The check comes after the ending was added, so same-language text is returned with
            // that ending.
            if (srcLanguage.equals(dstLanguage)) {
                //変換の必要なし
                delegate.onCompletion(appendedSrcString, srcLocale, dstLocale);
                return;
            }

            final ArrayList<String> srcStringArray = new ArrayList<>();

            // Only English is chunked, and each chunk becomes its own request to the same
            // endpoint.
            if(srcLanguage.equals("en")) {
                srcStringArray.addAll(separateEnglishText(appendedSrcString));
            }
            else{
                srcStringArray.add(appendedSrcString);
            }

            ArrayList<String> URLArray = new ArrayList<>();
            ArrayList<String> postArray = new ArrayList<>();

            for(String string : srcStringArray){
                // If encoding a chunk throws, that chunk is skipped in both lists.
                try {

                    String postString;
                    // The ac field is sent only when an access code is given.
                    if(accessCode == null || accessCode.equals("")) {
                        postString = String.format("key=%s&slang=%s&tlang=%s&src=%s", googleTranslatorAPIKey, srcLanguage, dstLanguage, URLEncoder.encode(string, "UTF-8"));
                    }
                    else{
                        postString = String.format("key=%s&slang=%s&tlang=%s&src=%s&ac=%s", googleTranslatorAPIKey, srcLanguage, dstLanguage, URLEncoder.encode(string, "UTF-8"), accessCode);
                    }

                    // URLArray and postArray stay index-aligned, which WebApiAsyncTask relies on
                    // when it pairs bodies with URLs.
                    URLArray.add("https://www14.j-server.com/rest/txttrans");
                    postArray.add(postString);
                }
                catch (Exception ex){

                }
            }

            // Chunk results are joined in request order, each followed by a space, so the output
            // ends in a space.
            new WebApiAsyncTask( URLArray, postArray, null){
                @Override
                protected void onPostExecute(ArrayList<HashMap<String, String>> urlResultHashMaps) {
                    StringBuilder translatedStringBuilder = new StringBuilder();
                    for (HashMap<String, String> urlResultHashMap : urlResultHashMaps) {
                        // 通信結果取得
                        Log.d("udtalk", urlResultHashMap.toString());

                        // The result flag is not checked here; an entry whose body has no "dst"
                        // object adds nothing.
                        SRLJSONObject paramJSON = new SRLJSONObject(urlResultHashMap.get("parameters"));
                        SRLJSONObject translatedJSONObject = paramJSON.getJSONObject("dst");

                        if (translatedJSONObject != null) {
                            translatedStringBuilder.append(translatedJSONObject.getString("data"));
                            translatedStringBuilder.append(" ");
                        }
                    }

                    delegate.onCompletion(translatedStringBuilder.toString(), srcLocale, dstLocale);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (translatorProvider.equals(SRL_PROVIDER_GOOGLE)) {
            // The codes are passed to either service as they are; e.g. "ja-JP" becomes "ja" and
            // "zh-HK" becomes "zh-CN".
            String srcLanguage = convertToGoogleLanguageCodeFromLocaleIdentifier(MainActivity.getLocaleIdentifier(srcLocale));
            String dstLanguage = convertToGoogleLanguageCodeFromLocaleIdentifier(MainActivity.getLocaleIdentifier(dstLocale));

            // Equal languages return the text unchanged, with no ending handling as in the other
            // route.
            if (srcLanguage.equals(dstLanguage)) {
                delegate.onCompletion(srcString, srcLocale, dstLocale);
                return;
            }

            // Used as a set: its keys are the only languages for which the isActiveUDtalkTranslate
            // route is taken.
            HashMap<String, String> udtalkSupportedLocalIdentifier = new HashMap<String, String>() {{
                put("en", "");
                put("ja", "");
            }};

            // Both languages must be "en" or "ja"; e.g. "en" to "zh-CN" uses another endpoint even
            // when isActiveUDtalkTranslate is true.
            boolean isUDtalkTranslate = isActiveUDtalkTranslate && udtalkSupportedLocalIdentifier.containsKey(dstLanguage)  && udtalkSupportedLocalIdentifier.containsKey(srcLanguage);

            String translatedAPI;
            if (isUDtalkTranslate) {
                translatedAPI = "https://translation.speech-service.example/translate";
            } else {
                // A non-null tokenOfUDTalk selects the cache endpoint; otherwise the Google
                // endpoint is used.
                if(tokenOfUDTalk != null) {
                    translatedAPI =  _cacheTranslateAPI;
                }
                else {
                    translatedAPI = _googleTranslateAPI;
                }
            }


            String postQueryString = null;
            HashMap<String, String> propertyDic = null;
            // Only the cache route sends a JSON body and a Content-Type header. The other routes
            // leave postQueryString null, so WebApiAsyncTask sends them without a body.
            try {
                //キャッシュ翻訳APIのみJSONでPOSTし、それ以外はクエリ文字列で送る
                if(!isUDtalkTranslate && tokenOfUDTalk != null){
                    SRLJSONObject postJson = new SRLJSONObject();

                    //JSONにパラメータ追加
                    postJson.put("v", "0.0.1");
                    postJson.put("t", tokenOfUDTalk);
                    postJson.put("s", secretOfUDTalk);
                    postJson.put("txt", srcString);
                    postJson.put("tgt", dstLanguage);
                    postJson.put("src", srcLanguage);
                    postJson.put("id", UDtalkProfileId);

                    postQueryString = postJson.getObject().toString();
                    propertyDic = new HashMap<>();
                    propertyDic.put("Content-Type", "application/json");

                }
                else{
                    // The query is appended to whichever URL was chosen; source and profileId are
                    // added only when they are non-empty.
                    translatedAPI += String.format("?q=%s&target=%s&key=YOUR_GOOGLE_API_KEY", URLEncoder.encode(srcString, "UTF-8"), dstLanguage);
                    if((srcLanguage!=null) && !srcLanguage.equals("")){
                        translatedAPI += String.format("&source=%s", srcLanguage);
                    }
                    if((UDtalkProfileId != null) &&  !UDtalkProfileId.equals("")){
                        translatedAPI += String.format("&profileId=%s", UDtalkProfileId);
                    }
                }
            }
            catch (Exception ex){

            }

            new WebApiAsyncTask( translatedAPI, postQueryString, propertyDic){
                @Override
                protected void onPostExecute(ArrayList<HashMap<String, String>> urlResultHashMaps) {
                    StringBuilder translatedStringBuilder = new StringBuilder();
                    // Failed requests add nothing, so on failure the delegate receives "".
                    for (HashMap<String, String> urlResultHashMap : urlResultHashMaps) {
                        //リザルト検査
                        if (Boolean.parseBoolean(urlResultHashMap.get("result").toString())) {
                            SRLJSONObject paramJSON = new SRLJSONObject(urlResultHashMap.get("parameters"));
                            // Prefers glossaryTranslations, and falls back to translations when
                            // that array comes back null.
                            SRLJSONArray translatePairJSONArray = paramJSON.getJSONObject("data").getJSONArray("glossaryTranslations");

                            if(translatePairJSONArray == null){
                                translatePairJSONArray = paramJSON.getJSONObject("data").getJSONArray("translations");
                            }

                            // Only the first translation is used.
                            if (translatePairJSONArray.length() != 0) {
                                // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not
                                // "<".
                                String destinationLanguageWord = translatePairJSONArray.getJSONObject(0).getString("translatedText").replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'").replace("&quot;", "\"").replace("&amp;", "&");
                                translatedStringBuilder.append(destinationLanguageWord);
                            }
                        }
                    }
                    delegate.onCompletion(translatedStringBuilder.toString(), srcLocale, dstLocale);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Parses xml and returns the text of its first "string" element, or "" when there is no such
     * element or anything throws.
     */
    public static String getString(String xml) {
        try {
            // xmlをString->Document変換
            ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
            // DOCTYPEと外部エンティティを無効化
            try {
                // Set in its own try so that a parser without this feature still parses; where it
                // is supported, a DOCTYPE declaration makes parsing fail, which returns "".
                dbfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception e) {
            }
            dbfactory.setExpandEntityReferences(false);
            DocumentBuilder builder = dbfactory.newDocumentBuilder();
            Document doc = builder.parse(is);

            NodeList nodes = doc.getElementsByTagName("string");
            if (nodes.getLength() > 0) {
                return nodes.item(0).getTextContent();
            }
        } catch (Exception e) {

        }

        return "";
    }

    /**
     * Google endpoint for the non-cache route; each request appends its own query parameters.
     */
    static final String _googleTranslateAPI = "https://translation.googleapis.com/language/translate/v2";
    static final String _cacheTranslateAPI = "https://app.speech-service.example/pull/translate/";

    /**
     * getLocaleIdentifier always lists these first, in this order.
     */
    static String[] _basicLocaleIdentifier = {"-", "ja-JP", "en-US", "zh-CN", "zh-TW", "ko-KR"};
    static String[] _additioalLocaleIdentifier = {"be-BY", "ceb-PH", "co-FR", "cy-GB", "eo", "fy-NL", "ga-IE", "gd-GB", "ha-NG", "haw-US", "hmn-CN", "ht-HT", "ig-NG", "kk-KZ", "ku-TR", "ky-KG", "lb-LU",
            "mg-MG", "mi-NZ", "mt-MT", "ny-ZM", "or-IN", "ps-AF", "rw-RW", "sd-PK", "sm-WS", "sn-ZW", "so-SO", "st-LS",
            "tg-TJ", "tk-TM", "tt-RU", "ug-CN", "xh-ZA", "yi-DE", "yo-NG"};

    /**
     * Builds a new list on each call: the basic identifiers, then the additional ones unless
     * isDisabledAdditionalList is true. The Boolean is unboxed, so it must not be null.
     */
    public static ArrayList<String> getLocaleIdentifier(Boolean isDisabledAdditionalList){
        ArrayList<String> localeIdentifiers = new ArrayList<>();
        Collections.addAll(localeIdentifiers, _basicLocaleIdentifier);
        if(!isDisabledAdditionalList) {
            Collections.addAll(localeIdentifiers, _additioalLocaleIdentifier);
        }
        return localeIdentifiers;
    }

    /**
     * Identity mapping; recognizer identifiers and locale identifiers are the same strings, in
     * both directions.
     */
    public static String getLocaleIdentifierFromRecognizer(String recognizerLocaleIdentifier){
        return recognizerLocaleIdentifier;
    }

    public static String getLocaleIdentifierToRecognizer(String localeIdentifier){
        return localeIdentifier;
    }

    /**
     * Collapses these three Chinese variants to "zh"; any other value is returned unchanged.
     */
    public static String getLanguageOnGoogle(String language){
        switch (language){
            case "zh-CHS":
            case "zh-CHT":
            case "zh-HK":
                return "zh";
            default:
                return language;
        }
    }

    /**
     * Returns the locale's display name in the user's locale and, on a second line, in its own
     * language when the two differ.
     */
    public static String getLanguageDescription(String canonicalizeLocaleIdentifier, Context context){
        Locale locale = MainActivity.createLocale(canonicalizeLocaleIdentifier);

        String usersLocaleLanguageDescription = locale.getDisplayName(MainActivity.createLocale(MainActivity.getUsersLocaleIdentifier(context)));
        String localizedLanguageDescription = locale.getDisplayName(MainActivity.createLocale(canonicalizeLocaleIdentifier));

        if(usersLocaleLanguageDescription.equals(localizedLanguageDescription)){
            return usersLocaleLanguageDescription;
        }
        else{
            return String.format("%s\n%s", usersLocaleLanguageDescription, localizedLanguageDescription);
        }
    }

    /**
     * Like getLanguageDescription, but with language names only, and the upper-cased country code
     * in parentheses after the first name, e.g. "(JP)" for "ja-JP".
     */
    public static String getButtonLanguageDescription(String canonicalizeLocaleIdentifier, Context context) {
        Locale locale = MainActivity.createLocale(canonicalizeLocaleIdentifier);

        String usersLocaleLanguage = locale.getDisplayLanguage(MainActivity.createLocale(MainActivity.getUsersLocaleIdentifier(context)));
        String localeLanguage = locale.getDisplayLanguage(MainActivity.createLocale(canonicalizeLocaleIdentifier));

        if(usersLocaleLanguage.equals(localeLanguage)){
            return String.format("%s(%s)", usersLocaleLanguage, locale.getCountry().toUpperCase());
        }
        else{
            return String.format("%s(%s)\n%s", usersLocaleLanguage, locale.getCountry().toUpperCase(), localeLanguage);
        }
    }

    /**
     * Identifiers outside these cases keep only their language; e.g. "ko-KR" gives "ko".
     */
    public static String convertToGoogleLanguageCodeFromLocaleIdentifier(String localeIdentifier){
        switch (localeIdentifier) {
            case "yue-CN":
            case "zh-TW":
                return "zh-TW";
            case "zh-CN":
            case "zh-HK":
                return "zh-CN";
            default:
                return MainActivity.createLocale(localeIdentifier).getLanguage();
        }
    }

    /**
     * Uses "zh" and "tw" for Chinese; translate checks for these and "ja" when it chooses the "。"
     * ending.
     */
    public static String convertToKodenshaLanguageCodeFromLocaleIdentifier(String localeIdentifier){
        //ロケール識別子を高電社の言語コードに変換
        switch (localeIdentifier) {
            case "zh-HK":
            case "zh-CN":
                return "zh";
            case "yue-CN":
            case "zh-TW":
                return "tw";
            default:
                return MainActivity.createLocale(localeIdentifier).getLanguage();
        }
    }

    /**
     * Keys are separator tokens and the values are unused; loadSepalatorTokens fills the map.
     */
    static HashMap<String, String> _englishSeparatorHashMap;
    //20語を超えた塊は区切りトークンの位置で分割する
    static ArrayList<String> separateEnglishText(String srcString){
        // The map is read only once a chunk has passed 20 words, so loadSepalatorTokens must have
        // run before longer English text is translated.
        ArrayList<ArrayList<String>> englishStringArray = new ArrayList<>();
        ArrayList<String> currentStringArray = new ArrayList<>();

        englishStringArray.add(currentStringArray);

        String[] strings = srcString.split(" ");
        for(String string : strings){
            // A separator opens a new chunk only when the current chunk already has more than 20
            // words; e.g. 30 words with a separator as word 25 give chunks of 24 and 6.
            if ((currentStringArray.size() > 20) && _englishSeparatorHashMap.containsKey(string)){
                currentStringArray = new ArrayList<>();
                englishStringArray.add(currentStringArray);
            }
            currentStringArray.add(string);
        }

        ArrayList<String> resultStringArray = new ArrayList<>();

        for(ArrayList<String> arrayList : englishStringArray) {
            StringBuilder builder = new StringBuilder();
            for (String string : arrayList) {
                builder.append(string);
                builder.append(" ");
            }
            // Each word is followed by a space, so every chunk ends in a space.
            resultStringArray.add(builder.toString());
        }
        return  resultStringArray;
    }

    /**
     * Adds every line of the asset as a token. Repeated calls add to the same map, and a read
     * failure keeps the lines already read.
     */
    public static void loadSepalatorTokens(Context context, String fileName){
        if(_englishSeparatorHashMap == null){
            _englishSeparatorHashMap = new HashMap<>();
        }

        InputStream is = null;
        BufferedReader reader = null;
        String word = "";
        try {
            is = context.getAssets().open(fileName);
            reader = new BufferedReader(new InputStreamReader(is));
            while ((word = reader.readLine()) != null) {
                _englishSeparatorHashMap.put(word, "");
            }
        } catch (Exception e) {

        } finally {
            try {
                if (is != null) is.close();
                if (reader != null) reader.close();
            } catch (Exception e) {

            }
        }
    }
}
