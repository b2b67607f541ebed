/*
 * Holds kart configuration parameters, clamps each one as it is set and optionally reports every
 * change to a package-level listener by Parameter. Setters return this for chaining. apply copies
 * another setup through those same setters, so clamping and notification run for each field. save
 * and load persist the values in SharedPreferences named by an identifier, and load returns null
 * when nothing was saved. The public constructor leaves the listener null, so only setups built
 * with the package constructor report changes.
 */
package ch.sysatec.kart;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ch.sysatec.kart.utils.Limits;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class KartSetup
{
   /**
    * The defaults seed the fields below and also serve as fallbacks for missing keys in load.
    */
   private static final int DefaultDrivePwmPeriod = 64;
   private static final int DefaultDriveMaxSpeed = 15;
   private static final int DefaultSteeringMaxPosition = 600;
   private static final int DefaultSteeringStepPeriod = 100;
   private static final int DefaultSteeringEndSwitchAddress = 4;
   private static final int DefaultUpdateInterval = 64;

   private int drivePwmPeriod = DefaultDrivePwmPeriod;
   private int driveMaxSpeed = DefaultDriveMaxSpeed;
   private int steeringMaxPosition = DefaultSteeringMaxPosition;
   private int steeringStepPeriod = DefaultSteeringStepPeriod;
   private int steeringEndSwitchAddress = DefaultSteeringEndSwitchAddress;

   /**
    * Final and owned by this object; setters change its contents rather than replacing it.
    */
   private final EnumSet<KartHardwareSettings> hardwareSettings = EnumSet.noneOf(KartHardwareSettings.class);

   /**
    * Stored as whole milliseconds while the public accessor and setter work in seconds.
    */
   private int updateInterval = DefaultUpdateInterval;   // In milliseconds

   public int drivePwmPeriod()
   {
      return drivePwmPeriod;
   }

   public KartSetup drivePwmPeriod(int period)
   {
      // Valid values are 1-65535
      drivePwmPeriod = Limits.limit(period, 1, 65535).intValue();
      if (listener != null) listener.parameterChanged(Parameter.DrivePwmPeriod);
      return this;
   }

   public int driveMaxSpeed()
   {
      return driveMaxSpeed;
   }

   public KartSetup driveMaxSpeed(int speed)
   {
      // Negative speeds clamp to 0, so this maximum is never below zero.
      driveMaxSpeed = Limits.limit(speed, 0, Kart.MAXIMAL_SPEED).intValue();
      if (listener != null) listener.parameterChanged(Parameter.DriveMaxSpeed);
      return this;
   }

   public int steeringMaxPosition()
   {
      return steeringMaxPosition;
   }

   int steeringCenterPosition()
   {
      // Integer division rounds down, so an odd maximum such as 601 gives center 300.
      return steeringMaxPosition / 2;
   }

   public KartSetup steeringMaxPosition(int position)
   {
      // Any negative input clamps to 0, which also makes the derived center 0.
      steeringMaxPosition = Limits.limit(position, 0, 65535).intValue();
      if (listener != null) listener.parameterChanged(Parameter.SteeringMaxPosition);
      return this;
   }

   /**
    * Sets the steering center position, the maximal position is set to twice this value.
    * @param position Steering center position.
    * @return setup-object, useful for calling chaining.
    */
   public KartSetup steeringCenterPosition(int position)
   {
      // Doubles before clamping; e.g. center 300 stores maximum 600, and any center above 32767
      // ends at 65535.
      return steeringMaxPosition(position * 2);
   }

   public int steeringStepPeriod()
   {
      return steeringStepPeriod;
   }

   public KartSetup steeringStepPeriod(int period)
   {
      // Valid values are 1-65535
      steeringStepPeriod = Limits.limit(period, 1, 65535).intValue();
      if (listener != null) listener.parameterChanged(Parameter.SteeringStepPeriod);
      return this;
   }

   public int steeringEndSwitchAddress()
   {
      return steeringEndSwitchAddress;
   }

   public KartSetup steeringEndSwitchAddress(int address)
   {
      // Addresses are limited to 0-31, so e.g. 40 stores 31.
      steeringEndSwitchAddress = Limits.limit(address, 0, 31).intValue();
      if (listener != null) listener.parameterChanged(Parameter.SteeringEndSwitchAddress);
      return this;
   }

   public EnumSet<KartHardwareSettings> hardwareSettings()
   {
      // Returns the live set, so changes made through it reach this setup without notifying the
      // listener.
      return hardwareSettings;
   }

   public KartSetup hardwareSettings(EnumSet<KartHardwareSettings> hardwareSettings)
   {
      // Replaces the contents rather than the reference, so the argument set itself is not kept.
      this.hardwareSettings.clear();
      this.hardwareSettings.addAll(hardwareSettings);
      if (listener != null) listener.parameterChanged(Parameter.HardwareSettings);
      return this;
   }

   public KartSetup setHwSetting(KartHardwareSettings setting)
   {
      hardwareSettings.add(setting);
      // The listener fires even when the setting was already present.
      if (listener != null) listener.parameterChanged(Parameter.HardwareSettings);
      return this;
   }

   public KartSetup clearHwSetting(KartHardwareSettings setting)
   {
      hardwareSettings.remove(setting);
      // The listener fires even when the setting was absent.
      if (listener != null) listener.parameterChanged(Parameter.HardwareSettings);
      return this;
   }

   /**
    * Retrieves the update interval.
    *
    * @return Update interval in seconds.
    */
   public float updateInterval()
   {
      // E.g. the default 64 ms reads back as 0.064 s.
      return updateInterval / 1000.f;
   }

   int updateIntervalMs()
   {
      return updateInterval;
   }

   public KartSetup updateInterval(float interval)
   {
      // interval is limited to 0.001 to 65 seconds and stored in whole milliseconds
      updateInterval = (int)(Limits.limit(interval, 0.001f, 65.0f).floatValue() * 1000.0f);
      if (listener != null) listener.parameterChanged(Parameter.UpdateInterval);
      return this;
   }

   public KartSetup apply(KartSetup setup)
   {
      // Each setter call clamps its value again and fires the listener once, giving seven
      // notifications per apply.
      drivePwmPeriod(setup.drivePwmPeriod);
      driveMaxSpeed(setup.driveMaxSpeed);
      steeringMaxPosition(setup.steeringMaxPosition);
      steeringStepPeriod(setup.steeringStepPeriod);
      steeringEndSwitchAddress(setup.steeringEndSwitchAddress);
      hardwareSettings(setup.hardwareSettings);
      // The interval goes through seconds and back to milliseconds because the setter takes a
      // float.
      updateInterval(setup.updateInterval());
      return this;
   }

   public KartSetup()
   {
      listener = null;
   }

   public void save(String identifier, Activity activity)
   {
      // apply at the end commits the edits in the background without reporting failure.
      SharedPreferences.Editor prefs = activity.getSharedPreferences(identifier, Context.MODE_PRIVATE).edit();
      prefs.putInt("DrivePwmPeriod", drivePwmPeriod);
      prefs.putInt("DriveMaxSpeed", driveMaxSpeed);
      prefs.putInt("SteeringMaxPosition", steeringMaxPosition);
      prefs.putInt("SteeringStepPeriod", steeringStepPeriod);
      prefs.putInt("SteeringEndSwitchAddress", steeringEndSwitchAddress);
      // Settings are saved by enum name so load can restore them with valueOf.
      Set<String> hardwareSettingStrings = new HashSet<>();
      for(KartHardwareSettings setting : hardwareSettings)
      {
         hardwareSettingStrings.add(setting.toString());
      }
      prefs.putStringSet("HardwareSettings", hardwareSettingStrings);
      prefs.putInt("UpdateInterval", updateInterval);
      prefs.apply();
   }

   /**
    * Tries to load a <tt>KartSetup</tt> from the SharedPreferences, identified by
    * <tt>identifier</tt>.
    * It will return null if a setup with the <tt>identifier</tt> cannot be found.
    * @param identifier Identifier string used for saving the setup.
    * @param activity Activity used for loading the SharedPreferences.
    * @return <tt>KartSetup</tt> parameters loaded from saved settings, or null if none were found.
    */
   public static KartSetup load(String identifier, Activity activity)
   {
      SharedPreferences prefs = activity.getSharedPreferences(identifier, Context.MODE_PRIVATE);
      // The presence of the PWM key alone marks a saved setup; the other keys fall back to the
      // defaults if missing.
      if (prefs.contains("DrivePwmPeriod")) // Check for existence
      {
         // Built without a listener, so the setter calls below notify no one.
         KartSetup setup = new KartSetup();
         setup.drivePwmPeriod(prefs.getInt("DrivePwmPeriod", DefaultDrivePwmPeriod));
         setup.driveMaxSpeed(prefs.getInt("DriveMaxSpeed", DefaultDriveMaxSpeed));
         setup.steeringMaxPosition(prefs.getInt("SteeringMaxPosition", DefaultSteeringMaxPosition));
         setup.steeringStepPeriod(prefs.getInt("SteeringStepPeriod", DefaultSteeringStepPeriod));
         setup.steeringEndSwitchAddress(prefs.getInt("SteeringEndSwitchAddress", DefaultSteeringEndSwitchAddress));
         Set<String> hardwareSettingStrings = prefs.getStringSet("HardwareSettings", null);
         if (hardwareSettingStrings != null) {
            for (String hardwareSettingString : hardwareSettingStrings) {
               try {
                  // Unknown names throw IllegalArgumentException and are logged and skipped, so
                  // the other settings still load.
                  KartHardwareSettings setting = KartHardwareSettings.valueOf(hardwareSettingString);
                  setup.setHwSetting(setting);
               }
               catch (NullPointerException e) {
                  Log.e("KartSetup", "Exception during load:", e);
               }
               catch (IllegalArgumentException e) {
                  Log.e("KartSetup", "Exception during load:", e);
               }
            }
         }
         // Assigned directly in milliseconds, so the stored value skips the clamp in
         // updateInterval(float).
         setup.updateInterval = prefs.getInt("UpdateInterval", DefaultUpdateInterval);
         return setup;
      }
      return null;
   }

   /**
    * Identifies which setter changed a value when the listener is called.
    */
   enum Parameter
   {
      DrivePwmPeriod,
      DriveMaxSpeed,
      SteeringMaxPosition,
      SteeringStepPeriod,
      SteeringEndSwitchAddress,
      HardwareSettings,
      UpdateInterval
   }

   interface KartSetupListener
   {
      void parameterChanged(Parameter parameter);
   }

   private final KartSetupListener listener;

   /**
    * Package-level constructor; the given listener receives a Parameter on every later setter
    * call.
    */
   KartSetup(KartSetupListener listener)
   {
      this.listener = listener;
   }
}
