/*
 * Shows an animated listening view while recording voice. Fifty milliseconds after creation, and
 * after each Try Again tap, startRecognition requests a bind to SpeechService, stores a new
 * SpeechService and starts a fresh VoiceRecorder. Recorder callbacks drive the animation: speech
 * start raises the level, each audio chunk sets a fixed level, and speech end stops it. onStop
 * stops recording and unbinds only while mSpeechService is set.
 */
package com.google.cloud.android.speech;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.github.zagum.speechrecognitionview.RecognitionProgressView;
import com.mb.sogebank.R;
import com.brirolix.chatbot.ui.BaseActivity;

public class GoogleVoiceRecognitionActivity extends BaseActivity {
    private SpeechService mSpeechService;

    private VoiceRecorder mVoiceRecorder;
    private TextView mMessage;

    /**
     * Receives recorder events; start and end go through showStatus, which posts its view calls
     * with runOnUiThread.
     */
    private final VoiceRecorder.Callback mVoiceCallback = new VoiceRecorder.Callback() {

        @Override
        public void onVoiceStart() {
            showStatus(true);
        }

        @Override
        public void onVoice(byte[] data, int size) {
            // Each chunk sets the level to a constant 95; data and size are ignored.
            mRecognitionProgressView.onRmsChanged(95f);
        }

        @Override
        public void onVoiceEnd() {
            // showStatus(false) changes nothing, so stop() is what ends the animation.
            showStatus(false);
            mRecognitionProgressView.stop();
        }

    };

    RecognitionProgressView mRecognitionProgressView;

    void doTest() {
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared here, so onStop then skips unbindService.
            mSpeechService = null;
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_voice_recognition);

        mRecognitionProgressView = findViewById(R.id.recognition_view);
        mRecognitionProgressView.play();
        mMessage = findViewById(R.id.fldMessage);
        findViewById(R.id.btnTryAgain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRecognitionProgressView.stop();
                mRecognitionProgressView.play();
                // Posting through the view runs startRecognition on the main thread after the
                // animation has restarted.
                mRecognitionProgressView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startRecognition();
                    }
                }, 50);
            }
        });
        mRecognitionProgressView.postDelayed(new Runnable() {
            @Override
            public void run() {
                startRecognition();
            }
        }, 50);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        stopVoiceRecorder();

        // The field is set alongside each bind request, so it gates unbinding; a second onStop
        // finds it null and does not unbind again.
        if (mSpeechService != null) {
            unbindService(mServiceConnection);
            mSpeechService = null;
        }

        super.onStop();
    }

    private void startVoiceRecorder() {
        // Stops the earlier recorder so a Try Again tap does not leave it running beside the new
        // one.
        if (mVoiceRecorder != null) {
            mVoiceRecorder.stop();
        }
        mVoiceRecorder = new VoiceRecorder(mVoiceCallback);
        mVoiceRecorder.start();
        mRecognitionProgressView.stop();
        mRecognitionProgressView.play();
    }

    private void stopVoiceRecorder() {
        if (mVoiceRecorder != null) {
            mVoiceRecorder.stop();
            mVoiceRecorder = null;
        }
        // Stops the animation even when no recorder exists.
        mRecognitionProgressView.stop();
    }

    private void showStatus(final boolean hearingVoice) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the true case acts; end of speech is handled by the caller.
                if (hearingVoice) {
                    mRecognitionProgressView.onBeginningOfSpeech();
                    mRecognitionProgressView.onRmsChanged(63);
                }
            }
        });
    }

    void startRecognition() {
        // The recorder starts right after the bind request, without waiting for
        // onServiceConnected. The reference is set with the request, so onStop releases it.
        bindService(new Intent(this, SpeechService.class), mServiceConnection,
            BIND_AUTO_CREATE);
        mSpeechService = new SpeechService();
        startVoiceRecorder();
    }
}
