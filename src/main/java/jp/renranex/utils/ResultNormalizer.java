package jp.renranex.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultNormalizer {
    private int _index = 0;
    private int _tokenCount = 0; 
    Boolean _normalized = true;
    public String grammarName;
    public Date resultCreatedDate;
    Locale _locale;
    public static HashMap<String, String> gNgWordHashMap;
    static boolean _ngWordsEnabled = true;

    public ResultNormalizerDelegate Delegate;

    public ResultNormalizer() {
    	_locale = null;
    	resultCount = 0;
    }

    public void setLocale(Locale locale){
        _locale = locale;
    }

    public Boolean isNormalized(){
        return _normalized;
    }

    public void handleUtteranceStarted(){
        Log.d("UDTalk", "handleUtteranceStarted");

        Delegate.onResultNormalizerUtteranceStarted();
    }

    public void handleCreated(HashMap<String, Integer> texttype){
    	Log.d("UDTalk_results", "->handleCreated");

    	_index = 0;
    	_tokenCount = 0;

        Delegate.onResultNormalizerCreated(this, _index, texttype);
        Log.d("UDTalk_results", "<-handleCreated");
    }

    public int resultCount;

    public void handleUpdated(HashMap<String, String> tokenMap, HashMap<String, Integer> texttype){
    	Log.d("UDTalk_results", "->handleUpdated");
       String tokenstring = tokenMap.get("tokens");

        String delimilator = "[\u00a5|]";

        String[] tokens = tokenstring.split(delimilator);

        Boolean newSection = false;

        if(_normalized){
            StringBuilder sb = new StringBuilder();
            SRLJSONArray writtenForms = new SRLJSONArray(new JSONArray());
            int tokenCount = 0;
    		for(int i = _tokenCount; i < tokens.length; i++) {
    			String token = tokens[i];

    			// 細かいトークンを処理
    	        String[] tokenParts = token.split(" ");

    			// トークンをさらに細かく処理
    	        String[] wordFields = tokenParts[0].split(":");

    	        if(wordFields.length == 0) continue;
    	        String surface = wordFields[0].split("\u0002")[0];

    			String representation = surface;

    			String pronunciation = (wordFields.length > 4)?wordFields[4]:"";

                boolean registeredWord = false;

                if(representation.startsWith("》") ||representation.startsWith("〉") )  {

                    representation = representation.substring(1);

                    if(representation.length() > 2) {
                        if(representation.startsWith("%") && representation.endsWith("%")) {
                                representation = representation.replace("%", "");
                        }                       
                    }

                    representation = representation.replace("_", " ");

                    // 登録単語
                    if(representation.startsWith("[") && representation.endsWith("]")){

                        registeredWord = true;
                        // 前後の[]を取り除く
                        representation = representation.substring(1);
                        representation = representation.substring(0, representation.length() - 1);
                    }

                    // 二つ続けてスペースを作らないようにする
                    if(sb.toString().endsWith(" ") && representation.equals(" ")){

                    }else{  
                        sb.append(representation);
                    }

                    SRLJSONObject o = new SRLJSONObject(new JSONObject());
                    o.put("writtenForm", representation);
                    o.put("spokenForm", RTAKanjiKanaTranslator.normalize(representation, pronunciation));
                    o.put("registeredWord", (registeredWord)?"1":"0");
                    writtenForms.put(o.getObject());

                    tokenCount++;

                    // 句読点、または助詞・語尾や長さでセクションを区切る
                    if(representation.equals("。") 
                        || representation.equals("、") 
                        || (_locale.getLanguage().equals("ja")
                      ? ( representation.equals("の") 
                        || representation.equals("を") 
                        || representation.equals("に") 
                        || representation.equals("へ") 
                        || representation.equals("と") 
                        || representation.equals("より") 
                        || representation.equals("で") 
                        || representation.equals("は") 
                        || representation.equals("も") 
                        || representation.equals("こそ") 
                        || representation.equals("でも") 
                        || representation.equals("しか")
                        || representation.equals("さえ")
                        || representation.equals("だに")
                        || representation.equals("て")
                        || representation.equals("が")
                        || representation.equals("けれども")
                        || representation.equals("ところが")
                        || representation.equals("から")
                        || representation.equals("や")
                        || representation.equals("のに")
                        || representation.equals("です")
                        || representation.equals("ます")
                        || representation.equals("でした")
                        || representation.equals("ました")
                        || representation.equals("ですね")
                        || representation.equals("ますね")
                        || representation.equals("でしたね")
                        || representation.equals("ましたね")
                        
                    )  && sb.length() > 20
                        : sb.length() > 40))
                    {
                        newSection = true;
                        break;
                    }
                }
    		}

    		if(newSection){

    	        Delegate.onResultNormalizerAccepted(this, filterNGWords(sb.toString()), writtenForms,  _index, false, tokenMap, null);

    	    	// 次のセクションのためのクリア
    			sb = new StringBuilder();
    			writtenForms = new SRLJSONArray(new JSONArray());
    	        _index ++;

    	        Delegate.onResultNormalizerCreated(this, _index, texttype);

    	        _tokenCount += tokenCount;
    		}
        }

        // 残りのトークンから途中結果を作成
        StringBuilder sb = new StringBuilder();

		for(int i = _tokenCount; i < tokens.length; i++) {
			String token = tokens[i];

			// 細かいトークンを処理
	        String[] tokenParts = token.split(" ");

			// トークンをさらに細かく処理
	        String[] wordFields = tokenParts[0].split(":");
	        if(wordFields.length == 0) continue;

	        String surface = wordFields[0].split("\u0002")[0];

            // 全角コロンになったURLの区切りを戻す
			String representation = surface.replace("：//", "://");

            if(representation.startsWith("》") ||representation.startsWith("〉"))  {
                    representation = representation.substring(1);
            }

        if(representation.startsWith("[") && representation.endsWith("]"))  {
                    representation = representation.substring(1);
                    representation = representation.substring(0, representation.length() - 1);
            }
        
            if(representation.length() > 2) {
                if(representation.startsWith("%") && representation.endsWith("%")) {
                        representation = representation.replace("%", "");
                }                       
            }

             representation = representation.replace("_", " ");

            if(_ngWordsEnabled && ResultNormalizer.gNgWordHashMap != null){
                if(ResultNormalizer.gNgWordHashMap.containsKey(representation)){
                        representation = ResultNormalizer.gNgWordHashMap.get(representation);
                }
            }

            // 二つ続けてスペースを作らないようにする
            if(sb.toString().endsWith(" ") && representation.equals(" ")){

            }else{  
                sb.append(representation);
            }
            
		}

        Delegate.onResultNormalizerUpdated(this, filterNGWords(sb.toString()), _index, texttype);
        Log.d("UDTalk_results", "<-handleUpdated");
    }

    public void handleAccepted(HashMap<String, String> tokenMap, HashMap<String, Integer> texttype)  {
    	Log.d("UDTalk_results", "->handleAccepted");
        String tokenstring = tokenMap.get("tokens");

        String delimilator = "[\u00a5|]";

        String[] tokens;
        if(tokenstring.equals("")){
            tokens = new String[]{};
        }else{
            tokens = tokenstring.split(delimilator);
        }

        SRLJSONObject o;

        SRLJSONArray writtenForms = new SRLJSONArray(new JSONArray());

        ArrayList<String> words = new ArrayList<>();

        for(String token: tokens) {
            // 細かいトークンを処理
            String[] tokenParts = token.split(" ");
            if(tokenParts.length == 0) continue;

            // トークンをさらに細かく処理
            String[] wordFields = tokenParts[0].split(":");
            if(wordFields.length == 0) continue;

            String surface = wordFields[0].split("\u0002")[0];

            String representation = surface.replace("：//", "://");

            String pronunciation = (wordFields.length > 4)?wordFields[4]:"";

            pronunciation = pronunciation.replace(".", "");

            if(representation.length() > 2) {
                if(representation.startsWith("%") && representation.endsWith("%")) {
                        representation = representation.replace("%", "");
                }                       
            }
             representation = representation.replace("_", " ");

            boolean registeredWord = false;

            if(representation.startsWith("[") && representation.endsWith("]")){

            	registeredWord = true;
            	
                // 前後の[]を取り除く
                representation = representation.substring(1);
                representation = representation.substring(0, representation.length() - 1);
            }

            if(representation.equals("<->")) continue;

            {
                    if(_ngWordsEnabled && ResultNormalizer.gNgWordHashMap != null){
                        if(ResultNormalizer.gNgWordHashMap.containsKey(representation)){
                                representation = ResultNormalizer.gNgWordHashMap.get(representation);

                                pronunciation = "";
                        }
                    }

                words.add(representation);
            }

            o = new SRLJSONObject(new JSONObject());

            representation = representation.replaceAll("\n", "");
            
            o.put("writtenForm", representation);

            o.put("spokenForm", RTAKanjiKanaTranslator.normalize(representation, pronunciation));
            
            o.put("registeredWord", (registeredWord)?"1":"0");

            // Only the words of the last section, the same ones as the text below.
            if(words.size() > _tokenCount) {
                writtenForms.put(o.getObject());
            }
        }

        StringBuilder sb = new StringBuilder();
        for(int i = _tokenCount; i < words.size(); i++){

            // 二つ続けてスペースを作らないようにする
            if(sb.toString().endsWith(" ") && words.get(i).equals(" ")){

            }else{  
                sb.append(words.get(i));
            }
        }

        Delegate.onResultNormalizerAccepted(this, filterNGWords(sb.toString()), writtenForms, _index, true, tokenMap, texttype);

       Log.d("UDTalk_results", "<-handleAccepted");
    }

    public static String filterNGWords(String string) {
        if(_ngWordsEnabled && ResultNormalizer.gNgWordHashMap != null){
           for(String key: ResultNormalizer.gNgWordHashMap.keySet()) {
                String replacement = ResultNormalizer.gNgWordHashMap.get(key);
                string = string.replace(key, replacement);
           }
        }
        return replaceSpecialCharactors(string);
    }
    static String replaceSpecialCharactors(String s){
        return s.replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace(" .", ".")
                .replace(" ?", "?")
                .replace(" !", "!");
    }
    static public void setNGWordsEnabled(boolean enabled){
        _ngWordsEnabled = enabled;
    }

    public interface ResultNormalizerDelegate {
        void onResultNormalizerUtteranceStarted();
        void onResultNormalizerCreated(ResultNormalizer resultNormalizer, int index, HashMap<String, Integer> texttype);
        void onResultNormalizerUpdated(ResultNormalizer resultNormalizer, String text, int index, HashMap<String, Integer> texttype);
        void onResultNormalizerAccepted(ResultNormalizer resultNormalizer, String surfaceString, SRLJSONArray writtenForms, int index, boolean isFinal, HashMap<String, String> tokenMap, HashMap<String, Integer> texttype);
    }

}
