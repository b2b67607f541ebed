/*
 * Backs the discovery list with an ordered list of found entities, adding each one only once and
 * refreshing the list view on every add or clear. getView reuses row views through a holder kept
 * in the view tag. It shows the icon and enables a row only when its entity has a transport
 * implementation and at least one supported protocol.
 */
package ch.sysatec.kart;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ch.sysatec.kart.comm.discovery.DiscoveryEntity;

import java.util.ArrayList;

class KartDiscoveryListAdapter extends BaseAdapter {

	class EntityArrayList extends ArrayList<DiscoveryEntity> {
		/**
		 * Compares with other.equals(e), so the entity's equals method decides what counts as a
		 * duplicate.
		 */
		boolean containsSimilar(DiscoveryEntity other) {
			for (DiscoveryEntity e : this) {
				if (other.equals(e)) return true;
			}
			return false;
		}
	}

	KartDiscoveryListAdapter(Activity parentActivity) {
		inflater = parentActivity.getLayoutInflater();
	}

	@Override
	public int getCount() {
		return entities.size();
	}

	@Override
	public Object getItem(int i) {
		return entities.get(i); 
	}

	@Override
	public long getItemId(int i) {
		// The row id is simply the list position.
		return i;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		View outputView;
		KartDiscoveryViewCell viewRef;
		// A recycled row already carries its holder in the tag, so the view lookups by id run only
		// when a row is first inflated.
		if (convertView == null) {
			outputView = inflater.inflate(R.layout.kart_discovery_list_item_layout, null);
			viewRef = new KartDiscoveryViewCell();
			viewRef.deviceAddress = outputView.findViewById(R.id.device_address);
			viewRef.deviceName = outputView.findViewById(R.id.device_name);
			viewRef.icon = outputView.findViewById(R.id.icon);
			outputView.setTag(viewRef);
		} else {
			outputView = convertView;
			viewRef = (KartDiscoveryViewCell) outputView.getTag();
		}
		
		// Set new entity parameters
		DiscoveryEntity e = entities.get(index);
		String entityName = e.getFriendlyName();
		boolean clickable = e.getTransportImplementation() != null && !e.getSupportedProtocols().isEmpty();

		if (clickable) {
			viewRef.icon.setVisibility(View.VISIBLE);
			outputView.setEnabled(true);
		} else {
			viewRef.icon.setVisibility(View.GONE);
			outputView.setEnabled(false);
		}

		// A null or empty friendly name falls back to the unknown-device string.
		if (entityName != null && entityName.length() > 0) {
			viewRef.deviceName.setText(entityName);
		} else {
			viewRef.deviceName.setText(R.string.discovery_unknown_device);
		}
		viewRef.deviceAddress.setText(e.getDescription());
		return outputView;
	}


	void addEntity(DiscoveryEntity entity) {
		// Null and duplicate entities are ignored, so notifyDataSetChanged runs only when the list
		// actually grows.
		if (entity != null && !entities.contains(entity) && !entities.containsSimilar(entity))  {
			entities.add(entity);
			notifyDataSetChanged();
		}
	}

	DiscoveryEntity getEntity(int index) {
		return entities.get(index);
	}

	void clear() {
		entities.clear();
		notifyDataSetChanged();
	}

	private final EntityArrayList entities = new EntityArrayList();
	private final LayoutInflater inflater;
}
