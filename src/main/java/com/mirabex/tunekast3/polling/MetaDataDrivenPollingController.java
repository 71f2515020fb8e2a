/*
 * Adds to periodic polling an immediate load whenever the song title changes. start registers a
 * receiver for the metadata broadcast in the given group, but only for a metadata-aware adapter
 * with a non-null group. finish and every new start unregister that receiver first. The adapter
 * remembers the last title, so repeated broadcasts of the same title load nothing.
 */
package com.mirabex.tunekast3.polling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.BroadcastManager;

/**
 * A PollingController that also loads at once when the stream metadata (the song title) changes,
 * if its adapter is a MetadataDrivenModelAdapter. The metadata broadcasts are received in the
 * group given to start.
 */
public class MetaDataDrivenPollingController<T> extends PollingController<T> {

	private BroadcastReceiver metadataReceiver;
	/**
	 * The group the receiver was registered in, kept so it can be unregistered from that same
	 * group.
	 */
	private BroadcastManager.BroadcastGroupAdapter registeredGroup;

	@Override
	public synchronized void start(ModelAdapter<T> modelAdapter, UIAdapter<T> uiAdapter, boolean loadNow, int pollStep,
			BroadcastManager.BroadcastGroupAdapter groupAdapter) {
		// Drops the receiver of an earlier start before the base start replaces the adapter, so an
		// old receiver does not keep firing.
		unregister();
		super.start(modelAdapter, uiAdapter, loadNow, pollStep, groupAdapter);
		if (modelAdapter instanceof MetadataDrivenModelAdapter && groupAdapter != null) {
			final MetadataDrivenModelAdapter<T> adapter = (MetadataDrivenModelAdapter<T>) modelAdapter;
			metadataReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					onMetadata(adapter, intent.getStringExtra(MediaPlayerService.METADATA));
				}
			};
			registeredGroup = groupAdapter;
			broadcastManager.getAndRegister(groupAdapter, metadataReceiver, MediaPlayerService.METADATA_RECEIVED);
		}
	}

	private synchronized void onMetadata(MetadataDrivenModelAdapter<T> adapter, String metadata) {
		// A broadcast that arrives for an adapter that has since been replaced is ignored.
		if (metadata == null || adapter != modelAdapter) {
			return;
		}
		// The first title always loads; later ones load only when they differ. load returns
		// without loading while another load is under way or after finish, but the title is stored
		// either way.
		if (!adapter.hasMetadata() || !metadata.equals(adapter.getMetadata())) {
			adapter.setMetadata(metadata);
			adapter.setHasMetadata(true);
			load(LOAD_ON_METADATA);
		}
	}

	@Override
	public synchronized void finish() {
		unregister();
		super.finish();
	}

	private void unregister() {
		if (metadataReceiver != null) {
			broadcastManager.unregister(registeredGroup, metadataReceiver);
			metadataReceiver = null;
			registeredGroup = null;
		}
	}
}
