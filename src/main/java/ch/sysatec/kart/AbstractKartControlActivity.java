/*
 * Base screen for driving a kart found by discovery. It takes the DiscoveryEntity from the
 * launching intent, applies any setup stored under that entity's UUID, and connects the shared
 * Kart only while the activity is resumed. Subclasses build the controls and receive kart events
 * as the registered KartListener. The setup popup writes each change straight into the kart's
 * setup as the user makes it, and can save that setup under the same name onCreate loads.
 */
package ch.sysatec.kart;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ch.sysatec.kart.comm.discovery.DiscoveryEntity;

public abstract class AbstractKartControlActivity extends Activity implements KartListener
{
	/**
	 * Intent extra key under which the launcher must put the DiscoveryEntity; a missing value
	 * closes the activity in onCreate.
	 */
	static final String EXTRAS_ENTITY = "KART_COMMUNICATION_ENTITY";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Keeps the display on while driving, since the kart is controlled continuously from this
		// screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			Toast.makeText(this, "No Kart entity!", Toast.LENGTH_LONG).show();
			// Calling finish() inside onCreate makes the platform skip onResume and onPause, so
			// the kart never tries to connect with a null entity.
			finish();
			return;
		}
		
		entity = (DiscoveryEntity)extras.get(EXTRAS_ENTITY);
		if (entity == null) {
			Toast.makeText(this, "Invalid Kart entity!", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// The file name is the entity's UUID plus ".kartsetup", so each kart keeps its own stored
		// setup; the save button uses the same name.
		KartSetup persistentSetup = KartSetup.load(entity.getUuid()+".kartsetup", this);
		if (persistentSetup != null) {
			kart.setup().apply(persistentSetup);
		}
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Connecting here and disconnecting in onPause means the kart is only driven while this
		// screen is in the foreground.
		kart.connect(entity);
		kart.addKartListener(this);
		
		// Steering is reset on every resume.
		kart.resetSteering();
	}
	
	
	@Override
	protected void onPause()
	{
		kart.disconnect();
		kart.removeKartListener(this);
		
		super.onPause();
	}
	
	
	protected void requestFullscreen()
	{
		// Sticky immersive mode hides the status and navigation bars; a swipe shows them only
		// briefly before they hide again.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}
	
	
	/**
	 * Recurses depth-first through every child, so a whole panel can be locked or unlocked with
	 * one call; focusability follows the enabled state.
	 */
	protected static void setEnabledForAllSubviews(View view, boolean enabled)
	{
		view.setEnabled(enabled);
		view.setFocusable(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)view;
			for (int i = 0; i < vg.getChildCount(); ++i) {
				setEnabledForAllSubviews(vg.getChildAt(i), enabled);
			}
		}
	}
	
	
	/**
	 * Builds a dialog with no buttons: every control changes the live kart setup at once, so
	 * closing the dialog does not undo anything.
	 */
	protected void showKartSetupPopup()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    View setupView =  getLayoutInflater().inflate(R.layout.kart_setup_popup, null);
	    builder.setView(setupView);

	    
	    // populate "drive max speed" seek bar
	    {
	    	final SeekBar driveMaxSpeed = setupView.findViewById(R.id.driveMaxSpeed);
	    	// The progress is set before the listener is attached, so filling in the initial value
	    	// does not write it back into the setup.
	    	driveMaxSpeed.setProgress(kart.setup().driveMaxSpeed());
	    	driveMaxSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// onProgressChanged fires for both user and programmatic changes, so each step
					// of the drag reaches the setup.
					kart.setup().driveMaxSpeed(progress);
				}
			});
	    }
	    
	    
	    // populate drive PWM period
	    {
	    	final EditText drivePwmPeriod = setupView.findViewById(R.id.drivePwmPeriod);
	    	drivePwmPeriod.setText(String.valueOf(kart.setup().drivePwmPeriod()));
	    	drivePwmPeriod.setOnEditorActionListener(new EditText.OnEditorActionListener() {
	    		@Override
	    		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	    		{
	    			// Only the keyboard's Done action commits the typed value; other actions
	    			// return false so the default handling still runs.
	    			if (actionId == EditorInfo.IME_ACTION_DONE) {
	    				try {
	    					// Integer.valueOf throws on empty text or on a number outside the int
	    					// range, for example "" or "99999999999", and those entries fall into
	    					// the catch below.
	    					kart.setup().drivePwmPeriod(Integer.valueOf(drivePwmPeriod.getText().toString()));
	    				} catch (NumberFormatException e) {
	    					// keep the current value when the entry is not a number
	    				}
	    				// The keyboard is hidden even when parsing failed.
	    				InputMethodManager inputMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    				inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
	    				return true;
	    			} else {
	    				return false;
	    			}
	    		}
			});
	    }
	    
	    
	    // populate drive motor direction switch
	    {
	    	final Switch inverseDriveMotorDirection = setupView.findViewById(R.id.inverseDriveMotorDirection);
	    	inverseDriveMotorDirection.setChecked(kart.setup().hardwareSettings().contains(KartHardwareSettings.InverseDriveMotorDirection));
	    	inverseDriveMotorDirection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// The hardware setting is added or removed from the setup's set of flags to
					// match the switch's state.
					if (inverseDriveMotorDirection.isChecked()) {
						kart.setup().setHwSetting(KartHardwareSettings.InverseDriveMotorDirection);
					} else {
						kart.setup().clearHwSetting(KartHardwareSettings.InverseDriveMotorDirection);
					}
				}
			});
	    }
	    
	    
	    // populate "driving wheel steering center position" seek bar
	    {
	    	// The seek bar shows the current steering center position before its listener is
	    	// attached.
	    	final SeekBar steeringCenterPosition = setupView.findViewById(R.id.steeringMaxPosition);
	    	steeringCenterPosition.setProgress(kart.setup().steeringCenterPosition());
	    	steeringCenterPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					kart.setup().steeringCenterPosition(progress);
				}
			});
	    }
	    
	    
	    // populate steering step period setup
	    {
	    	// Same commit-on-Done handling as the PWM period field: a bad entry leaves the old
	    	// step period.
	    	final EditText steeringStepPeriod = setupView.findViewById(R.id.steeringStepPeriod);
	    	steeringStepPeriod.setText(String.valueOf(kart.setup().steeringStepPeriod()));
	    	steeringStepPeriod.setOnEditorActionListener(new EditText.OnEditorActionListener() {
	    		@Override
	    		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	    		{
	    			if (actionId == EditorInfo.IME_ACTION_DONE) {
	    				try {
	    					kart.setup().steeringStepPeriod(Integer.valueOf(steeringStepPeriod.getText().toString()));
	    				} catch (NumberFormatException e) {
	    					// keep the current value when the entry is not a number
	    				}
	    				InputMethodManager inputMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    				inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
	    				return true;
	    			} else {
	    				return false;
	    			}
	    		}
			});
	    }
	    
	    
	    // populate steering direction switch
	    {
	    	// Starts checked only when the setup already contains InverseSteeringDirection.
	    	final Switch inverseSteeringDirection = setupView.findViewById(R.id.inverseSteeringDirection);
	    	inverseSteeringDirection.setChecked(kart.setup().hardwareSettings().contains(KartHardwareSettings.InverseSteeringDirection));
	    	inverseSteeringDirection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (inverseSteeringDirection.isChecked()) {
						kart.setup().setHwSetting(KartHardwareSettings.InverseSteeringDirection);
					} else {
						kart.setup().clearHwSetting(KartHardwareSettings.InverseSteeringDirection);
					}
				}
			});
	    }
	    
	    
	    // populate steering end-point direction switch
	    {
	    	// Starts checked only when the setup already contains
	    	// InverseSteeringEndContactPosition.
	    	final Switch inverseSteeringEndContactPosition = setupView.findViewById(R.id.inverseSteeringEndContactPosition);
	    	inverseSteeringEndContactPosition.setChecked(kart.setup().hardwareSettings().contains(KartHardwareSettings.InverseSteeringEndContactPosition));
	    	inverseSteeringEndContactPosition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (inverseSteeringEndContactPosition.isChecked()) {
						kart.setup().setHwSetting(KartHardwareSettings.InverseSteeringEndContactPosition);
					} else {
						kart.setup().clearHwSetting(KartHardwareSettings.InverseSteeringEndContactPosition);
					}
				}
			});
	    }
	    
	    
	    // populate reset steering behavior
	    {
	    	View resetSteering = setupView.findViewById(R.id.resetSteering);
	    	resetSteering.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v)
				{
					// Lets the user re-run the steering reset from the dialog without pausing the
					// screen.
					kart.resetSteering();
				}
			});
	    }
	    
	    
	    // save as default button
	    {
	    	View saveDefault = setupView.findViewById(R.id.saveDefault);
	    	saveDefault.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					// The outer activity is passed because inside the listener "this" is the click
					// listener, not a context.
					kart.setup().save(entity.getUuid()+".kartsetup", AbstractKartControlActivity.this);
				}
			});
	    }
	    
	    
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}
	
	
	/**
	 * Created with the activity, so it already exists when onCreate applies the stored setup;
	 * subclasses use it for driving commands.
	 */
	protected final Kart kart = new Kart();
	/**
	 * Set once in onCreate; used both to connect and to name the stored setup.
	 */
	private DiscoveryEntity entity;
}
