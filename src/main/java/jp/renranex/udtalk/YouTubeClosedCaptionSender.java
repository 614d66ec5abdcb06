/*
 * Posts one caption as timestamped plain text to an endpoint, with the sequence number appended to
 * its query string. The static endDateTime carries the end of the previous caption, so each new
 * timestamp is pushed forward to be no earlier than that end. The request runs asynchronously
 * through WebApiAsyncTask and its result is ignored.
 */
package jp.renranex.udtalk;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

import jp.renranex.utils.WebApiAsyncTask;

public class YouTubeClosedCaptionSender {
    public static HashSet<String> sentCaptionIdentifierSet = new HashSet<String>();
    public static String lastSentText;

    /**
     * Null until the first caption is sent; afterwards the stamped time plus that caption's length
     * in milliseconds.
     */
    static Date endDateTime;
    ArrayList<String> separateForBlocks(String text, String separator, int maximumComponentCount){
        return new ArrayList<String>();
    }

    public static void sendCaption(String endPoint, String text, int sequenceNumber, Date utteranceEndDateTime, long length) {
        Log.d("sendCaption", String.format("%s, %d", text, length));
        
        // Appended with "&", so endPoint is expected to already hold a query string.
        endPoint = String.format("%s&seq=%d", endPoint, sequenceNumber);
        lastSentText = text;
        // Example: a previous caption stamped 10:00:00.000 with length 3000 sets endDateTime to
        // 10:00:03.000, so a next utterance ending at 10:00:02.000 is stamped 10:00:03.000
        // instead.
        if (endDateTime != null && utteranceEndDateTime.compareTo(endDateTime) < 0){
           utteranceEndDateTime = endDateTime;
        }
        
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        formatter.setTimeZone(calendar.getTimeZone());
        
        // Line breaks and each ideographic comma become <br> breaks, the comma itself being kept
        // before its break.
        text = text.replace("\n", "<br>");
        text = text.replace("、", "、<br>");
        String postingText = String.format("%s region:reg1#cue1\n%s\n",
                formatter.format(utteranceEndDateTime),
                text);
        
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "*/*");
        headers.put("Content-Type", "text/plain");
        headers.put("Content-Length", String.format("%d", postingText.getBytes().length));
    
    
        endDateTime = new Date(utteranceEndDateTime.getTime() + length);
        new WebApiAsyncTask(endPoint, postingText, headers){
            
            protected void onPostExecute(ArrayList<HashMap<String, String>> webResults) {
            }
        }.execute();

    }
}
