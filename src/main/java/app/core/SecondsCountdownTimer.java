/*
 * Counts down a whole number of seconds and tells a listener the elapsed and remaining seconds, at
 * most once for each distinct remaining value. CountDownTimer calls onTick about once a second and
 * onFinish at the end. Both go through publishSeconds, which rounds the milliseconds and
 * suppresses repeats.
 */
package app.core;

import android.os.CountDownTimer;

public class SecondsCountdownTimer extends CountDownTimer
{
    private final SecondsListener listener;
    private final int startOffset;
    private final int totalSeconds;

    private int lastPublished = -1;

    public SecondsCountdownTimer(SecondsListener listener, int startOffset, int durationSeconds)
    {
        // Multiplying by a long keeps large durations from overflowing when converted to
        // milliseconds.
        super(durationSeconds * 1000L, 1000L /* publish seconds listener each second */);
        this.listener = listener;
        this.startOffset = startOffset;
        this.totalSeconds = durationSeconds;
    }

    private void publishSeconds(long msLeft)
    {
        // Rounded to the nearest second because ticks arrive slightly early or late: 4980 ms left
        // gives 5.
        int secondsLeft = Math.round(msLeft / 1000f);
        // Seconds elapsed, counted from startOffset. Example: offset 10, duration 30 and 5 left
        // give 35.
        int secondsElapsed = startOffset + (totalSeconds - secondsLeft);
        // Skips repeats, for example onFinish publishing 0 after a tick that already rounded to 0;
        // the initial -1 lets the first value through.
        if (lastPublished != secondsLeft)
        {
            Logger.log("SCountDownTimer", "Publish seconds: elapsed=" + secondsElapsed + "s, left=" + secondsLeft + "s");
            lastPublished = secondsLeft;
            listener.onSecondsChanged(secondsElapsed, secondsLeft);
        }
    }

    @Override
    public void onFinish()
    {
        publishSeconds(0);
    }

    @Override
    public void onTick(long msLeft)
    {
        publishSeconds(Math.max(0, msLeft));
    }

    @FunctionalInterface
    public interface SecondsListener
    {
        void onSecondsChanged(int secondsElapsed, int secondsLeft);
    }

}
