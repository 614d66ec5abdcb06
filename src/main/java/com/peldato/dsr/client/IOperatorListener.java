package com.peldato.dsr.client;

/**
 * Events of one native operator (recognition session), called from the engine's own thread.
 */
public interface IOperatorListener {
    /** The engine began a result for the oldest fed segment. */
    void resultCreated();
    /** Interim result text of the current segment. */
    void resultUpdated(String message);
    /** Final result of the oldest fed segment. */
    void resultAccepted(String result, String resultOption, String grammarSpellingOption,
            String internalSpellingOption, String pronounceOption, String phoneInfoOption);
    /** No result for the oldest fed segment. */
    void resultRejected(int errorCode);
    /** Connection, authentication or server status (the SERVER_* and STATUS_* codes of IOperator). */
    void statusChanged(int status, String message);
    /** Audio intake paused. */
    void paused();
    /** Audio intake resumed. */
    void resumed();
}
