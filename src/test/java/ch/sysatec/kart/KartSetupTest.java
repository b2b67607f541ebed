/*
 * Checks that KartSetup's setters clamp their input and write it into the Kart's control
 * registers. It also checks that the ExampleControlActivity setup popup edits the kart's own
 * KartSetup and keeps it after a save. The second test works the popup's views directly, destroys
 * the activity, then creates a fresh one for the same StandInKart and reads the values back.
 */
package ch.sysatec.kart;

import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.EnumSet;

import ch.sysatec.kart.example.ExampleControlActivity;
import ch.sysatec.kart.standin.StandInKart;

import static ch.sysatec.kart.KartHardwareSettings.EmulateSteeringEndContact;
import static ch.sysatec.kart.KartHardwareSettings.InverseDriveMotorDirection;
import static ch.sysatec.kart.KartHardwareSettings.InverseSteeringDirection;
import static ch.sysatec.kart.KartHardwareSettings.InverseSteeringEndContactPosition;
import static ch.sysatec.kart.KartHardwareSettings.RestartSlaves;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KartSetupTest {

    @Test
    public void settersClampAndReachControlRegisters() {
        Kart kart = new Kart();
        KartSetup setup = kart.setup();
        // Zero is raised to 1 and 70000 is cut to 65535, so the PWM period stays within 1..65535,
        // the 16-bit unsigned range.
        setup.drivePwmPeriod(0);
        assertEquals(1, kart.getControlRegisterUnsigned(KartControlRegister.DrivePwmPeriod));
        setup.drivePwmPeriod(70000);
        assertEquals(65535, kart.getControlRegisterUnsigned(KartControlRegister.DrivePwmPeriod));
        setup.steeringStepPeriod(0);
        assertEquals(1, kart.getControlRegisterUnsigned(KartControlRegister.SteeringStepPeriod));
        // 40 is cut to 31, the highest address this setter accepts.
        setup.steeringEndSwitchAddress(40);
        assertEquals(31, kart.getControlRegisterUnsigned(KartControlRegister.SteeringEndSwitchAddress));
        // Setting the centre makes the maximum twice the centre (250 gives 500) and writes the
        // centre into the SteeringPosition register.
        setup.steeringCenterPosition(250);
        assertEquals(500, setup.steeringMaxPosition());
        assertEquals(250, kart.getControlRegisterUnsigned(KartControlRegister.SteeringPosition));
        setup.steeringMaxPosition(70000);
        assertEquals(65535, setup.steeringMaxPosition());
        // Max speed is held in 0..15, so 20 reads back as 15 and -1 as 0.
        setup.driveMaxSpeed(20);
        assertEquals(15, setup.driveMaxSpeed());
        setup.driveMaxSpeed(-1);
        assertEquals(0, setup.driveMaxSpeed());
        // The float interval maps to a register word bounded by 1 and 65000: 100f lands on the
        // upper bound and 0f is raised to 1.
        setup.updateInterval(100f);
        assertEquals(65000, kart.getControlRegisterUnsigned(KartControlRegister.UpdateInterval));
        setup.updateInterval(0f);
        assertEquals(1, kart.getControlRegisterUnsigned(KartControlRegister.UpdateInterval));

        // The expected words 6 + 16 and, below, 2 + 8 fix how the set is encoded into
        // HardwareSettings; changing that encoding breaks both asserts.
        setup.hardwareSettings(EnumSet.of(InverseDriveMotorDirection, RestartSlaves));
        assertEquals(6 + 16, kart.getControlRegisterUnsigned(KartControlRegister.HardwareSettings));
        // setHwSetting and clearHwSetting return the setup, so they chain, and the register
        // follows the resulting set.
        setup.setHwSetting(InverseSteeringEndContactPosition).setHwSetting(EmulateSteeringEndContact).clearHwSetting(RestartSlaves);
        assertEquals(2 + 8, kart.getControlRegisterUnsigned(KartControlRegister.HardwareSettings));
    }

    @Test
    public void popupEditsTheSetupAndSavesItForTheNextScreen() {
        StandInKart standIn = new StandInKart("Kart #1", "00:11:22:33:44:55");
        ActivityController<ExampleControlActivity> controller =
                Robolectric.buildActivity(ExampleControlActivity.class, KartControlTest.controlIntent(standIn)).setup();
        KartSetup setup = controller.get().kart.setup();
        // Menu item 0 opens the setup popup, which is then fetched as the latest AlertDialog; the
        // popup edits the same KartSetup held in setup.
        shadowOf(controller.get()).clickMenuItem(0);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();

        SeekBar maxSpeed = popup.findViewById(R.id.driveMaxSpeed);
        assertEquals(15, maxSpeed.getProgress());
        maxSpeed.setProgress(9);
        SeekBar centre = popup.findViewById(R.id.steeringMaxPosition);
        assertEquals(300, centre.getProgress());
        // This seekbar holds the steering centre: progress 250 is saved as a maximum of 500, as in
        // the setter test.
        centre.setProgress(250);
        EditText pwm = popup.findViewById(R.id.drivePwmPeriod);
        pwm.setText("128");
        pwm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A non-numeric entry is ignored on DONE, so the 128 from the previous entry is the value
        // that gets saved.
        pwm.setText("fast");
        pwm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        EditText stepPeriod = popup.findViewById(R.id.steeringStepPeriod);
        stepPeriod.setText("200");
        stepPeriod.onEditorAction(EditorInfo.IME_ACTION_DONE);
        popup.findViewById(R.id.inverseDriveMotorDirection).performClick();
        popup.findViewById(R.id.inverseSteeringDirection).performClick();
        popup.findViewById(R.id.inverseSteeringEndContactPosition).performClick();
        // RestartSlaves is cleared first, so the next assert shows that resetSteering sets it
        // again.
        setup.clearHwSetting(RestartSlaves);
        popup.findViewById(R.id.resetSteering).performClick();
        assertTrue(setup.hardwareSettings().contains(RestartSlaves));
        popup.findViewById(R.id.saveDefault).performClick();
        controller.pause().stop().destroy();

        // Only create() runs here, so the values below can only come from what saveDefault kept,
        // not from the popup.
        controller = Robolectric.buildActivity(ExampleControlActivity.class, KartControlTest.controlIntent(standIn)).create();
        KartSetup saved = controller.get().kart.setup();
        assertEquals(9, saved.driveMaxSpeed());
        assertEquals(500, saved.steeringMaxPosition());
        assertEquals(128, saved.drivePwmPeriod());
        assertEquals(200, saved.steeringStepPeriod());
        // One setting fewer than the full set remains, and it is encoded in the register as 16.
        assertEquals(EnumSet.allOf(KartHardwareSettings.class).size() - 1, saved.hardwareSettings().size());
        assertEquals(16, controller.get().kart.getControlRegisterUnsigned(KartControlRegister.HardwareSettings));
        controller.destroy();
    }
}
