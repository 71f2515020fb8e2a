/*
 * Keeps a map from group name to the receivers registered under that name, and mirrors each add
 * and remove with LocalBroadcastManager on the application context. initialize must run before any
 * registration, because every register and unregister call uses appContext. dispose unregisters
 * whatever is left in every group and empties the map. Every public method that touches the map is
 * synchronized on the instance.
 */
package com.mirabex.tunekast3.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers local broadcast receivers in named groups, so that an owner (a screen, a service)
 * unregisters all of its receivers at once. Slot 7 of the ObjectManager.
 */
@Singleton
public class BroadcastManager extends SimpleManagedObject {

	/**
	 * Names the group of receivers of one owner.
	 */
	public interface BroadcastGroupAdapter {
		String getName();
	}

	private Context appContext;
	/**
	 * The key is the group's name, so two adapters that return the same name share one list.
	 */
	private final Map<String, ArrayList<BroadcastReceiver>> groups = new HashMap<String, ArrayList<BroadcastReceiver>>();

	/**
	 * Builds a filter that matches this single action.
	 */
	public BroadcastReceiver getAndRegister(BroadcastGroupAdapter group, BroadcastReceiver receiver, String action) {
		return getAndRegister(group, receiver, new IntentFilter(action));
	}

	/**
	 * Registers the receiver with the local broadcast manager under the group and returns it.
	 */
	public synchronized BroadcastReceiver getAndRegister(BroadcastGroupAdapter group, BroadcastReceiver receiver, IntentFilter filter) {
		ArrayList<BroadcastReceiver> receivers = groups.get(group.getName());
		// The first receiver of a group creates its list.
		if (receivers == null) {
			receivers = new ArrayList<BroadcastReceiver>();
			groups.put(group.getName(), receivers);
		}
		receivers.add(receiver);
		LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter);
		return receiver;
	}

	public synchronized void unregister(BroadcastGroupAdapter group, BroadcastReceiver receiver) {
		ArrayList<BroadcastReceiver> receivers = groups.get(group.getName());
		// A receiver that is not in this group's list is left registered, so a second unregister,
		// or one under another group, does nothing.
		if (receivers != null && receivers.remove(receiver)) {
			LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
		}
	}

	public synchronized void unregisterGroup(BroadcastGroupAdapter group) {
		// The list is removed before unregistering, so a later unregister for this group finds
		// nothing.
		ArrayList<BroadcastReceiver> receivers = groups.remove(group.getName());
		if (receivers != null) {
			for (BroadcastReceiver receiver : receivers) {
				LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
			}
			LogFactory.get().i(BroadcastManager.class, "Group " + group.getName() + ": " + receivers.size() + " receivers unregistered");
		}
	}

	@Override
	public void initialize(Context context, int initContext) {
		// Set before super.initialize, since every registration call needs it.
		appContext = context.getApplicationContext();
		super.initialize(context, initContext);
	}

	@Override
	public synchronized void dispose() {
		// Goes through all groups, and clearing the map afterwards means a later registration
		// starts a new list for its group.
		for (ArrayList<BroadcastReceiver> receivers : groups.values()) {
			for (BroadcastReceiver receiver : receivers) {
				LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
			}
		}
		groups.clear();
		super.dispose();
	}

	@Override
	public int getName() {
		return 7;
	}
}
