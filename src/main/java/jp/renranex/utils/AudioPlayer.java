/*
 * Wraps one MediaPlayer for a single audio source, prepared as soon as the object is built. If
 * setup fails the player is released and dropped. Every method then returns false or 0 or does
 * nothing, so callers check start's result instead of catching errors.
 */
package jp.renranex.utils;

import android.media.MediaPlayer;

public class AudioPlayer {
    MediaPlayer _player;

    /**
     * prepare() blocks the calling thread until the source is ready to play.
     */
    public AudioPlayer(String path) {
        _player = new MediaPlayer();
        try {
            _player.setDataSource(path);
            _player.prepare();
        } catch (Exception e) {
            _player.release();
            _player = null;
        }
    }

    /**
     * Positions are in milliseconds, the same unit getCurrentPosition and getDuration return.
     */
    public boolean start(int position) {
        if (_player == null) return false;
        try {
            _player.seekTo(position);
            _player.start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        if (_player == null) return;
        _player.setOnCompletionListener(onCompletionListener);
    }

    public int getCurrentPosition() {
        if (_player == null) return 0;
        return _player.getCurrentPosition();
    }

    public void pause() {
        if (_player == null) return;
        try {
            _player.pause();
        } catch (Exception e) {}
    }

    public boolean isPlaying() {
        if (_player == null) return false;
        return _player.isPlaying();
    }

    public int getDuration() {
        if (_player == null) return 0;
        return _player.getDuration();
    }

    /** Stops playback and frees the player; the other methods then do nothing. */
    public void release() {
        if (_player == null) return;
        _player.release();
        _player = null;
    }
}
