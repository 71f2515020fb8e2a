/*
 * Keeps a rolling window of the most recent 200 normalized amplitude samples and draws them as one
 * smoothed line across the view, centred vertically. updateVisualizer fills the buffer, and once
 * it is full it shifts the buffer left for each new sample. onDraw reads the buffer, and
 * clearAmplitudes zeroes it. All three lock on the view instance, so a sample pushed from another
 * thread never interleaves with a draw or a reset.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.mirabex.tunekast3.R;

public class AudioRecorderVisualizerView extends View {

    public static final int SIZE = 200;

    public static final float PREV_WEIGHT = 0.19999999F;
    public static final float NEXT_WEIGHT = 0.8F;
    public static final float coeff = NEXT_WEIGHT;

    // amplitude from recorder normalized relative 2bytes signed
    private float[] amplitudes;
    private int amplitudeIndex;
    private int maxLength;

    private Rect mRect = new Rect();
    private Paint mForePaint = new Paint();

    public AudioRecorderVisualizerView(Context context) {
        super(context);
        init();
    }

    public AudioRecorderVisualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AudioRecorderVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        amplitudes = new float[SIZE];
        maxLength = SIZE;
        amplitudeIndex = 0;

        mForePaint.setStrokeWidth(1F);
        mForePaint.setAntiAlias(true);
        mForePaint.setColor(getResources().getColor(R.color.color_main_red));
    }

    //max is 32767
    public void updateVisualizer(short amplitude) {
        synchronized (this) {
            // Dividing by 32768 maps the signed 16-bit range into -1.0 up to just under 1.0; for
            // example, 16384 gives 0.5.
            float value = ((float) amplitude) / 32768;
            // When the buffer is full, the oldest sample is dropped by shifting every slot one
            // place left, and the new value goes in the last slot. amplitudeIndex then stays at
            // the buffer length.
            if (amplitudeIndex >= amplitudes.length) {
                for (int i = 0; i < amplitudes.length - 1; i++) {
                    amplitudes[i] = amplitudes[i + 1];
                }
                amplitudes[amplitudes.length - 1] = value;

            } else {
                amplitudes[amplitudeIndex] = value;
                amplitudeIndex++;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (this) {
            mRect.set(0, 0, getWidth(), getHeight());

            float w = getWidth();
            float h_2 = ((float) getHeight()) / 2;

            float widthStep = w / (amplitudes.length);

            // Y is half the height plus the amplitude times half the height, so positive values
            // draw below the centre. For example, with a height of 100 and an amplitude of 0.5, y
            // is 75.
            float prevY = h_2 + h_2 * amplitudes[0];
            float prevValue = amplitudes[0];
            for (int i = 1; i < amplitudes.length; i++) {
                // Exponential smoothing: each point is 0.8 of the raw sample plus the remaining
                // weight of the previous smoothed value. For example, a previous value of 0.5
                // followed by a sample of 0 gives about 0.1.
                float value = prevValue * PREV_WEIGHT + amplitudes[i] * NEXT_WEIGHT;

                float nextY = h_2 + value * h_2;

                // Segment i runs from x=(i-1)*step to x=i*step, so 200 samples give 199 segments
                // that end at 199/200 of the width.
                canvas.drawLine(widthStep * (i - 1), prevY, widthStep * i, nextY, mForePaint);

                prevY = nextY;
                prevValue = value;
            }
        }
    }

    /**
     * Resetting the index makes the next update write at slot 0 again, instead of shifting.
     */
    public void clearAmplitudes() {
        synchronized (this) {
            for (int i = 0; i < amplitudes.length; i++) {
                amplitudes[i] = 0;
            }
            amplitudeIndex = 0;
        }
    }
}
