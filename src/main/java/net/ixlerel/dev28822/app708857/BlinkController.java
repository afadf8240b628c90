package net.ixlerel.dev28822.app708857;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every BLINK_INTERVAL_MS between start() and stop(); the players
 * use it to blink the current time while playback is paused.
 */
public class BlinkController {
    static final long BLINK_INTERVAL_MS = 500;

    /**
     * Bound to the main looper, so ticks run on the UI thread whichever thread calls start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting itself keeps the tick going until stop() removes the pending run.
            handler.postDelayed(this, BLINK_INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Runs the first tick now and then every interval; a second start does not double the rate. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
