/*
 * Runs HTTP requests off the main thread and returns one result map per URL. A caller builds the
 * task with one URL or with parallel lists, may set httpMethod, then executes it. doInBackground
 * requests each URL in order, with the body at the same index, and hands the results first to
 * onFinishInBackground on the worker thread, then to onPostExecute on the main thread. Each map
 * holds "result" ("true" or "false") and "statusCode", and on success also "parameters", the body
 * as returned by readIt.
 */
package jp.renranex.utils;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

//大雑把なWebAPI通信用クラス
public class WebApiAsyncTask extends AsyncTask<Uri.Builder, Void, ArrayList<HashMap<String, String>>> {

    /**
     * URLs to request in order; the second constructor stores the caller's list itself.
     */
    ArrayList<String> _URLStrings;
    /**
     * When non-empty, it must hold an entry for every URL index.
     */
    ArrayList<String> _postDatas;
    HashMap<String, String> _headerFieldHashMap = null;
    /**
     * Overrides the request method: with a body it replaces POST, and without one it is set on its
     * own.
     */
    public String httpMethod = null;

    /**
     * A null postString leaves the body list empty, so the request is sent without a body.
     */
    public WebApiAsyncTask(String URLString, String postString, HashMap<String, String> headerFieldHashMap){
        _URLStrings = new ArrayList<>();
        _URLStrings.add(URLString);
        _postDatas = new ArrayList<>();
        if(postString != null) {
            _postDatas.add(postString);
        }
        _headerFieldHashMap = headerFieldHashMap;
    }

    public WebApiAsyncTask(ArrayList<String> URLStringArray, ArrayList<String> postStringArray, HashMap<String, String> headerFieldHashMap){
        _URLStrings = URLStringArray;
        _postDatas = postStringArray;
        _headerFieldHashMap = headerFieldHashMap;
    }

    @Override
    protected ArrayList<HashMap<String, String>> doInBackground(Uri.Builder... params) {
        // Cancellation is checked only before the first request.
        if(isCancelled()){
            return null;
        }

        ArrayList<HashMap<String, String>> results = new ArrayList<>();
        for(int counter=0; counter<_URLStrings.size(); counter++) {
            String URLString =  _URLStrings.get(counter);
            String postData = null;
            // A null or empty body list means no request sends a body.
            if((_postDatas != null) && (_postDatas.size() != 0)){
                postData = _postDatas.get(counter);
            }
            HashMap<String, String> result = new HashMap<>();
            try{
                URL url = new URL(URLString);
                //Create
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                //Config
                urlConnection.setUseCaches(false);
                // Both timeouts are 10 seconds; a timeout is caught and marks that result "false".
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);

                //Header
                if(_headerFieldHashMap != null){
                    for(String key : _headerFieldHashMap.keySet()){
                        urlConnection.setRequestProperty(key, _headerFieldHashMap.get(key));
                    }
                }

                //Post
                // The method is set before the body is written, as a written body connects.
                if(postData != null){
                    urlConnection.setRequestMethod(httpMethod != null ? httpMethod : "POST");
                    urlConnection.setDoOutput(true);

                    // An empty body still makes the request a POST, but nothing is written.
                    if(postData.length() != 0){
                        try (OutputStream os = urlConnection.getOutputStream()) {
                            os.write(postData.getBytes());
                            os.flush();
                        }
                    }
                }

                if(httpMethod != null && postData == null){
                    urlConnection.setRequestMethod(httpMethod);
                }

                //Connect
                try (InputStream in = new BufferedInputStream(urlConnection.getInputStream())) {
                    String readString = readIt(in);
                    result.put("result", String.valueOf(true));
                    result.put("parameters", readString);

                } catch (Exception ex) {
                    // getInputStream throws for error status codes, so these get "false" and no
                    // "parameters", while statusCode still records the code.
                    result.put("result", String.valueOf(false));
                }

                result.put("statusCode", String.valueOf(urlConnection.getResponseCode()));
                // Releases the socket, and with it an error answer's unread stream.
                urlConnection.disconnect();
            }
            catch (Exception ex){
                ex.printStackTrace();
                result.put("result", String.valueOf(false));
                // -1 marks a failure with no known response code, such as a malformed URL or a
                // failed connection.
                result.put("statusCode", String.valueOf(-1));
            }
            results.add(result);
        }
        // Subclasses that need the results off the main thread override this; it runs before
        // onPostExecute.
        onFinishInBackground(results);
        return results;
    }

    protected void onFinishInBackground(ArrayList<HashMap<String, String>> urlResultHashMaps){
        //使用するクラスで
    }

    /**
     * Empty by default; translate's callers override it to receive results on the main thread.
     */
    @Override
    protected void onPostExecute(ArrayList<HashMap<String, String>> urlResultHashMaps) {
    }

    /**
     * Lines are joined with no separator, so line breaks in the body are dropped: "a\nb" reads as
     * "ab".
     */
    public String readIt(InputStream stream) throws IOException {
        StringBuilder responseStringBuilder = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line = null;
        while ((line = bufferedReader.readLine()) != null) {
            responseStringBuilder.append(line);
        }
        try {
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return responseStringBuilder.toString();
    }
}
