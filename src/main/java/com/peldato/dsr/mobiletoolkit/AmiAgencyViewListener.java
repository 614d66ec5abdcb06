/*
 * Callback interface through which the speech toolkit notifies a view of input control events,
 * utterance boundaries and length or loudness problems, recognition results, and network, client,
 * audio or server errors.
 */
package com.peldato.dsr.mobiletoolkit;

import java.util.ArrayList;
import java.util.HashMap;

public interface AmiAgencyViewListener {
    //-----------------------------------------
    // 音声入力制御
    // -----------------------------------------
    void setupFinished();
    void volumeChanged(int volume);
    void utteranceStarted();
    void resumeFinished();

    // -----------------------------------------
    // 認識結果表示
    // -----------------------------------------
    void showError();


    // -----------------------------------------
    // 発話区間
    // -----------------------------------------
    void utteranceTooLong();
    void utteranceTooLoud();
    void utteranceOver();


    // -----------------------------------------
    // 認識結果
    // -----------------------------------------
    void utteranceEnded();
    /**
     * The result callbacks identify a result by a resultId string and pass a token map from String
     * to Integer; resultUpdate also passes the sentence list.
     */
    void resultCreated(String resultId, HashMap<String, Integer> tokenData);
    void resultUpdate(String resultId, ArrayList<String> sentences, HashMap<String, Integer> tokenData);
    /**
     * Unlike the other callbacks, acceptance and rejection return a boolean to the caller.
     */
    boolean handleResultAccepted(	String resultId,
                                  String title,
                                  String message,
                                  String result,
                                  String guidance,
                                  HashMap<String, Integer> tokenData);
    boolean handleResultRejected(String resultId, HashMap<String, Integer> tokenData);
    void resultCanceled();

    // -----------------------------------------
    // エラー
    // -----------------------------------------
    void statusChanged(int status, String message);
    void networkError();
    void clientError();
    void audioError();
    void serverError();
}
