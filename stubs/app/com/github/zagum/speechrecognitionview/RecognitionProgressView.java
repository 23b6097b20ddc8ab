// Stand-in (stubs/): the speech recognition view library, which no registry here serves.
package com.github.zagum.speechrecognitionview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the speech recognition view library, which no registry here serves: a few bars
 * that move with the sound level while playing. Its calls may come from the recorder's thread, so
 * it only redraws through postInvalidate.
 */
public class RecognitionProgressView extends View {

    private static final int BARS = 5;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile boolean mPlaying;
    private volatile float mLevel;
    private int mFrame;

    public RecognitionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.rgb(21, 101, 192));
    }

    public void play() {
        mPlaying = true;
        postInvalidate();
    }

    public void stop() {
        mPlaying = false;
        mLevel = 0;
        postInvalidate();
    }

    public void onBeginningOfSpeech() {
        postInvalidate();
    }

    /** rmsdB from 0 to about 100. */
    public void onRmsChanged(float rmsdB) {
        mLevel = Math.max(0, Math.min(rmsdB, 100)) / 100f;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() / (BARS * 2f);
        float mid = getHeight() / 2f;
        mFrame++;
        for (int i = 0; i < BARS; i++) {
            float wave = mPlaying ? 0.3f + 0.7f * mLevel * (float) Math.abs(Math.sin(mFrame * 0.3 + i)) : 0.1f;
            float h = Math.max(w, getHeight() * wave) / 2f;
            float x = w / 2f + i * 2 * w;
            canvas.drawRoundRect(x, mid - h, x + w, mid + h, w / 2f, w / 2f, mPaint);
        }
        if (mPlaying)
            postInvalidateOnAnimation();
    }
}
