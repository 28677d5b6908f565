/*
 * Registers itself with the app's LocalBroadcastManager for the given actions and keeps each
 * matching intent in order of arrival. Both readers first run pending main-looper work; close must
 * be called to unregister.
 */
package com.miletia.rattlesnakesounds;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the local broadcasts of the given actions, in order.
 */
final class BroadcastLog extends BroadcastReceiver {
	final List<Intent> received = new ArrayList<>();
	private final LocalBroadcastManager manager =
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());

	BroadcastLog(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// A filter matches only if every category of the intent is in it, so intents without
		// categories still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		manager.registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/**
	 * Delivers what is pending, then gives the actions received so far.
	 */
	List<String> actions() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		for (Intent intent : received) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	Intent last(String action) {
		actions();
		// Scans from the end so the latest intent with that action wins; null if none arrived.
		for (int i = received.size() - 1; i >= 0; i--) {
			if (action.equals(received.get(i).getAction())) {
				return received.get(i);
			}
		}
		return null;
	}

	void close() {
		manager.unregisterReceiver(this);
	}
}
