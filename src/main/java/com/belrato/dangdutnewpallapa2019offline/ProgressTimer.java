/*
 * Repeats a task on the main looper every half second: start() queues the first tick one interval
 * later, and each tick runs the task and reposts itself while running stays true.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms from start() until stop(). Calling start() while the
 * timer runs does not start a second chain of ticks.
 */
public class ProgressTimer {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (running) {
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public ProgressTimer(Runnable task) {
		this.task = task;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		// Clearing the queued tick as well as the flag means a stop() followed at once by start()
		// leaves one chain of ticks, not two.
		handler.removeCallbacks(tick);
	}
}
