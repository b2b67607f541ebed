/*
 * Lists the karts found by discovery and hands the chosen one to a remote control activity. On
 * create it looks up the activities that answer the remote-control intent category. Discovery then
 * runs from resume until pause, and each entity it finds is posted to the UI thread and added to
 * the list adapter. A click stores the tapped entity, then either starts the only matching control
 * activity directly or opens a context menu whose item ids index that activity list. The scanning
 * flag decides which menu items are shown, and every scan change rebuilds the menu.
 */
package ch.sysatec.kart;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import ch.sysatec.kart.comm.CommunicationSetup;
import ch.sysatec.kart.comm.discovery.Discovery;
import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.discovery.DiscoveryListener;

import java.util.List;

public class KartDiscoveryActivity extends Activity implements DiscoveryListener, AdapterView.OnItemClickListener {

	private KartDiscoveryListAdapter adapter;
	private ListView foundDevices;

	//
	// Android lifecycle
	//

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the collection of all activities installed on the device
		// which interested in receiving the remote control intent category.
		Intent queryIntent = new Intent(Intent.ACTION_RUN);
		queryIntent.addCategory(getResources().getString(R.string.remote_control_intent_category));
		// rcActivities is filled only here; onItemClick and the context menu both read it, and the
		// context menu item ids are its indexes.
		rcActivities = getPackageManager().queryIntentActivities(queryIntent, 0);

		setContentView(R.layout.kart_discovery_layout);

		foundDevices = findViewById(R.id.list);
		foundDevices.setEmptyView(findViewById(R.id.empty));
		foundDevices.setOnItemClickListener(this);

		adapter = new KartDiscoveryListAdapter(this);
		foundDevices.setAdapter(adapter);
		registerForContextMenu(foundDevices);
	}
	
	protected void onResume() {
		super.onResume();
		
		// Automatically start discovery when activity is resumed.
		scanDevice(true);
	}

	protected void onPause() {
		// Discovery is stopped only if it was started; the list is cleared so the rescan done on
		// the next resume starts from an empty list.
		if (scanningInProgress) scanDevice(false);
		adapter.clear();
		super.onPause();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		if (scanningInProgress) scanDevice(false); 
	}
	

	//
	// Menu
	//

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.kart_discovery_menu, menu);

		// While idle the scan item shows; while scanning the stop item shows and the refresh item
		// gets a custom action view layout.
		if (!scanningInProgress) {
			menu.findItem(R.id.menu_stop).setVisible(false);
			menu.findItem(R.id.menu_scan).setVisible(true);
			menu.findItem(R.id.menu_refresh).setActionView(null);
		} else {
			menu.findItem(R.id.menu_stop).setVisible(true);
			menu.findItem(R.id.menu_scan).setVisible(false);
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			refreshItem.setActionView(R.layout.kart_discovery_actionbar);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_scan) {
			adapter.clear();
			scanDevice(true);
		} else if (item.getItemId() == R.id.menu_stop) {
			scanDevice(false);
		}
		return true;
	}
	
	private void scanDevice(final boolean enable) {
		if (enable) {
			scanningInProgress = true;
			CommunicationSetup.startDiscovery(this, this);
		} else {
			CommunicationSetup.stopDiscovery();
			scanningInProgress = false;
		}
		// Makes the framework call onCreateOptionsMenu again so the visible items match the new
		// scanning flag.
		invalidateOptionsMenu();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		// The entity is kept in a field because startControlActivity reads it, whether it is
		// called right here or later from the context menu.
		if (!selectEntityAtIndex(index)) return;
		// Start the remote control activity, or let the user choose one
		if (rcActivities.isEmpty()) {
			Toast.makeText(this, R.string.discovery_error_no_activity, Toast.LENGTH_LONG).show();
		} else if (rcActivities.size() == 1) {
			startControlActivity(rcActivities.get(0).activityInfo.name);
		} else {
			// Automatically show context menu when the user clicks on it
			openContextMenu(foundDevices);
		}
	}


	//
	// Discovery listener
	//

	@Override
	public void entityFoundIndication(Discovery discovery, final DiscoveryEntity entity) {
		// The adapter backs the ListView, so it is changed through runOnUiThread to keep list
		// updates on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.addEntity(entity);
			}
		});
	}

	@Override
	public void errorIndication(Discovery discovery, String error) {
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}



	//
	// Form menu
	//

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		for (int i = 0; i < rcActivities.size(); i++) {
			ResolveInfo r = rcActivities.get(i);
			String name = r.activityInfo.loadLabel(getPackageManager()).toString();
			// Item id i is the index into rcActivities, which onContextItemSelected uses to find
			// the chosen activity.
			menu.add(Menu.NONE, i, i, name); // group, itemId, order, title
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		startControlActivity(rcActivities.get(item.getItemId()).activityInfo.name);
		return true;
	}



	//
	// Internal
	//

	private List<ResolveInfo> rcActivities;
	private DiscoveryEntity entity;
	private boolean scanningInProgress = false;

	private void startControlActivity(String activityName) {
		Intent newIntent = new Intent();
		// Targets the activity by class name within this app's context and passes the selected
		// entity under the control activity's extras key.
		newIntent.setClassName(KartDiscoveryActivity.this, activityName);
		newIntent.putExtra(AbstractKartControlActivity.EXTRAS_ENTITY, entity);
		startActivity(newIntent);		
	}

	private boolean selectEntityAtIndex(int index) {
		entity = adapter.getEntity(index);
		// A null entity aborts the click before any activity is started.
		if (entity == null) return false;
		return true;
	}
}
