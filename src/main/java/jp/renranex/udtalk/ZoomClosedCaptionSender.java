/*
 * Sends a caption in two asynchronous steps: it first fetches the current sequence number from the
 * endpoint with "/closedcaption" changed to "/closedcaption/seq", then posts the text with that
 * number plus one and the language code. The static lastSentText records the text as each post is
 * started.
 */
package jp.renranex.udtalk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import jp.renranex.utils.WebApiAsyncTask;

public class ZoomClosedCaptionSender {
    public static HashSet<String> sentCaptionIdentifierSet = new HashSet<String>();
    public static String lastSentText;

    public static void sendCaption(String endPoint, String text, String lang){
    	String seqEndPoint = endPoint.replace("/closedcaption", "/closedcaption/seq");
    	new WebApiAsyncTask(seqEndPoint, null, null) {
			protected void onPostExecute(ArrayList<HashMap<String, String>> webResults) {
                // The first result entry's "parameters" value holds the number as text; for
                // example "41" yields 42 for the post.
                int seq = Integer.parseInt(webResults.get(0).get("parameters"));
                seq += 1;
                _sendCaption(endPoint, text, seq, lang);
			}
		}.execute();
    }
    public static void _sendCaption(String endPoint, String text, int seq, String lang) {
        // Appended with "&", so endPoint is expected to already carry a query string.
        endPoint = String.format("%s&seq=%d&lang=%s", endPoint, seq, lang);

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "*/*");
        headers.put("Content-Type", "text/plain");
        headers.put("Content-Length", String.format("%d", text.getBytes().length));
    
        
        lastSentText = text;
        new WebApiAsyncTask(endPoint, text, headers){
            
            protected void onPostExecute(ArrayList<HashMap<String, String>> webResults) {
            }
        }.execute();

    }
}
