/*
 * Wraps a main-looper Handler to call onTimeout once after a delay or repeatedly at a fixed
 * interval. The interval field doubles as state: 0 means idle, -1 a pending one-shot, and a
 * positive value the period of a repeating timer.
 */
package ch.sysatec.kart.utils;

import android.os.Handler;
import android.os.Looper;

public abstract class Timer {

    public abstract void onTimeout(); //Called after 'scheduleOnce()' or on every 'schedulePeriodically()' calls

    public void scheduleOnce(int time) {
        // Scheduling is ignored while a timer is pending or for a non-positive time, so stop must
        // be called before rescheduling.
        if(ready() && time > 0) {
            interval = -1;
            handler.postDelayed(runnable, time);
        }
    }

    public void schedulePeriodically(int time) {
        if(ready() && time > 0) {
            interval = time;
            // The first periodic timeout fires at once; later ones follow every interval ms.
            handler.post(runnable);
        }
    }

    public void stop() {
        interval = 0;
        handler.removeCallbacks(runnable);
    }

    public boolean ready() {
        return interval == 0;
    }

    // Attributes and Members
    private int interval = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // A one-shot run (interval -1) makes the timer ready again
            if(interval > 0)
                handler.postDelayed(this, interval);
            else
                interval = 0;
            onTimeout();
        }
    };

}
