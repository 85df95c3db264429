/*
 * Keeps one process-wide list of blacklist listeners and hands each change list to them from a
 * Runnable given to CallbackUtils.runOnUiThread.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.CallbackUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BlacklistNotifier {

	private static final List<BlacklistListener> listeners = Collections.synchronizedList(new ArrayList<BlacklistListener>());

	public static synchronized void addListener(final BlacklistListener listener) {
		if (listener == null) {
			return;
		}
		// No duplicate check, so a listener added twice is called twice.
		listeners.add(listener);
	}

	public static synchronized void removeListener(final BlacklistListener listener) {
		if (listener == null) {
			return;
		}
		listeners.remove(listener);
	}

	public static void onChanged(final List<Blacklist> blacklists) {
		if (blacklists == null || listeners.size() == 0) {
			return;
		}
		CallbackUtils.runOnUiThread(new Runnable() {
			public void run() {
				// Iterates a copy taken when the Runnable runs, so a listener may remove itself
				// during dispatch.
				for (BlacklistListener listener : new ArrayList<BlacklistListener>(listeners)) {
					listener.onChanged(blacklists);
				}
			}
		});
	}

}
