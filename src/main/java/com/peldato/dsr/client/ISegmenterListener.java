package com.peldato.dsr.client;

/**
 * Events of a native segmenter, called synchronously inside ISegmenter.addData and suspend.
 */
public interface ISegmenterListener {
    /** Speech began; position in ms of the audio fed since resume. */
    void audioStarted(int absolutePositionMs);
    /** Audio of the current utterance, a new array each call, between audioStarted and audioEnded. */
    void audioProvided(byte[] buffer);
    /** Speech ended; position in ms of the audio fed since resume. */
    void audioEnded(int absolutePositionMs);
    /** The utterance exceeded the maximum time. */
    void audioTooLong();
    /** The input is too loud (clipping). */
    void audioTooLoud();
}
