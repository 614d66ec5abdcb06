/*
 * Plays one recorded audio file, shows its position against its length, and lets the user seek in
 * it, share it or delete it. The file is read from the "audioFiles" folder under the app's
 * external files directory, under the name given in the "fileName" intent extra. While playing, a
 * Timer fires every 500 ms and posts work to the main-thread Handler, which moves the seek bar and
 * rewrites the time label. These updates are skipped while the user drags the bar. Releasing the
 * bar restarts playback at the dragged position through _play. Pausing cancels the timer, and
 * onDestroy cancels it and releases the player.
 */
package jp.renranex.udtalk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import jp.renranex.utils.AudioPlayer;
import jp.renranex.utils.SRLJSONObject;
import jp.renranex.utils.SRLUtils;

public class AudioPlayerActivity extends Activity {
    AudioPlayer _player;
    String _filePath;
    /**
     * Created while the activity is constructed, so it is bound to the main thread's Looper and
     * every runnable posted from the timer thread touches views on the UI thread.
     */
    Handler _handler = new Handler();
    Timer _timer;
    /**
     * Track length in milliseconds, read once in onCreate and reused for every "position/length"
     * label.
     */
    int _duration = 0;
    /**
     * Set while a finger is on the seek bar and read by the timer callback. Both run on the main
     * thread, because the timer's work goes through _handler.
     */
    Boolean _isPlayingSeekBarTracking = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_player);

        // アクションバーに戻るボタンを表示
        getActionBar().setDisplayHomeAsUpEnabled(true);

        TextView fileNameTextView = this.findViewById(R.id.fileNameTextView);

        String fileName = this.getIntent().getStringExtra("fileName");
        // The name is appended as given, so it picks the file both for playback and for the later
        // share and delete actions.
        _filePath = this.getExternalFilesDir(null) + "/audioFiles/" + fileName;

        fileNameTextView.setText(fileName);

        _player = new AudioPlayer(_filePath);

        _duration = _player.getDuration();

        TextView timeTextView = this.findViewById(R.id.timeTextView);
        timeTextView.setText(String.format("%s/%s", formatToTime(0), formatToTime(_duration)));

        SeekBar playingSeekBar = this.findViewById(R.id.playingSeekBar);
        // The bar's maximum is the duration in milliseconds, so a progress value can be passed
        // straight to _player.start as a position.
        playingSeekBar.setMax(_player.getDuration());

        playingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // These remember the last change so that onStopTrackingTouch knows where to seek and
            // whether the user caused it.
            int _progress = 0;
            boolean _fromUser = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                _progress = progress;
                _fromUser = fromUser;

                // Only drags rewrite the label here; when the timer calls setProgress it already
                // writes the label itself.
                if (fromUser) {
                    TextView timeTextView = (TextView)AudioPlayerActivity.this.findViewById(R.id.timeTextView);
                    timeTextView.setText(String.format("%s/%s",
                        AudioPlayerActivity.this.formatToTime(_progress),
                        AudioPlayerActivity.this.formatToTime(_duration)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                _isPlayingSeekBarTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // If the last change did not come from the user, lifting the finger leaves
                // playback as it was.
                if (_fromUser) {
                    _play(_progress);
                }

                _isPlayingSeekBarTracking = false;
            }
        });

        _player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Completion only restores the play label; the player and the timer are left as
                // they are.
                Button playAndStopButton = (Button)AudioPlayerActivity.this.findViewById(R.id.playAndStopButton);
                playAndStopButton.setText(R.string.button_audio_play);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The refresh timer and the player end with the screen, whichever way it closes.
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _player.release();
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // アクションバーに戻るボタンが押された
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onClickPlayAndStopButton(View v) {
        Button playAndStopButton = this.findViewById(R.id.playAndStopButton);

        // The branch that starts playback always passes position 0 to _play.
        if (_player.isPlaying()) {
            _player.pause();
            playAndStopButton.setText(R.string.button_audio_play);

            // Cancelling and clearing the timer stops the 500 ms refresh and lets the next _play
            // schedule a fresh one.
            _timer.cancel();
            _timer = null;
        } else {
            _play(0);
        }
    }

    void _play(int position) {
        // Both plain play and seek-on-release go through this call, with a position in
        // milliseconds.
        _player.start(position);

        Button playAndStopButton = this.findViewById(R.id.playAndStopButton);
        playAndStopButton.setText(R.string.button_audio_stop);

        // The null check keeps a single refresh timer. A seek during playback reuses the one
        // already running.
        if (_timer == null) {
            _timer = new Timer();
            // A delay of 0 and a period of 500 give one tick at once and then one every half
            // second. The ticks run on the Timer thread, so the view work is posted to _handler.
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    _handler.post(()-> {
                        // Skipping the update during a drag keeps the timer from pulling the thumb
                        // away from the user's finger.
                        if (_isPlayingSeekBarTracking == false) {
                            SeekBar playingSeekBar = (SeekBar)AudioPlayerActivity.this.findViewById(R.id.playingSeekBar);

                            int progress = _player.getCurrentPosition();
                            playingSeekBar.setProgress(progress);

                            TextView timeTextView = (TextView)AudioPlayerActivity.this.findViewById(R.id.timeTextView);
                            timeTextView.setText(String.format("%s/%s",
                                AudioPlayerActivity.this.formatToTime(progress),
                                AudioPlayerActivity.this.formatToTime(_duration)));
                        }
                    });
                }
            }, 0, 500);
        }
    }

    /**
     * Integer division gives whole seconds. For example, 3,725,000 ms is 3725 s, which gives
     * seconds 5, minutes 62 % 60 = 2 and hours 1, so the result is "01:02:05". Hours are not
     * wrapped.
     */
    String formatToTime(int milliseconds) {
        int seconds = 0;
        int minutes = 0;
        int hours = 0;

        seconds = (milliseconds / 1000) % 60;

        minutes = (milliseconds / 1000 / 60) % 60;

        hours = (milliseconds / 1000 / 60 / 60);

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    public void onClickShareButton(View v) {
        SRLJSONObject obj = MainActivity.getCurrentBusinessLoginInfo(this);

        // Sharing is refused only when business login info exists and has SendMailDisabled set to
        // true. Without login info, sharing goes ahead.
        if (obj != null) {
            Boolean isSendMailDisabled = obj.getBoolean("SendMailDisabled");

            if (isSendMailDisabled) {
                // 音声データの共有禁止
                SRLUtils.showSimpleAlert(this.getString(R.string.message_not_allow_sharing), this);
                return;
            }
        }

        // FileProvider turns the private file into a content URI that the receiving app can read.
        // The authority string must match a provider declared for this package.
        Uri audioUri = FileProvider.getUriForFile(
            this,
            "jp.renranex.udtalk.provider",
            new File(_filePath));

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND); // 送信アクションを指定
        intent.setType("audio/mpeg"); // データタイプを設定
        intent.putExtra(Intent.EXTRA_STREAM, audioUri);

        // VMポリシーを初期状態に戻す
        android.os.StrictMode.VmPolicy vmPolicy = new android.os.StrictMode.VmPolicy.Builder().build();
        android.os.StrictMode.setVmPolicy(vmPolicy);

        Intent chooser = Intent.createChooser(intent, this.getString(R.string.action_share_audio_file));

        startActivity(chooser);
    }

    /**
     * The lambda passed here deletes the file at _filePath and then finishes this activity.
     */
    public void onClickDeleteButton(View v) {
        SRLUtils.showSimpleYesNoAlert(this.getString(R.string.message_delete_notify), this,
            (DialogInterface dialogInterface, int id) -> {
                File audioData = new File(_filePath);
                audioData.delete();

                this.finish();
            }, null);
    }
}
