package ch.sysatec.kart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ch.sysatec.kart.comm.transport.bluetooth.RfCommDiscoveryEntity;
import ch.sysatec.kart.comm.transport.bluetooth.RfCommTransport;
import ch.sysatec.kart.example.ExampleControlActivity;
import ch.sysatec.kart.standin.StandInKart;

import static android.os.Looper.getMainLooper;
import static ch.sysatec.kart.example.KartAppStart.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A control screen connected to the stand-in kart: connection, driving, steering, LEDs, status
 * and sequences.
 */
@RunWith(RobolectricTestRunner.class)
public class KartControlTest {

    private StandInKart standIn;
    private ActivityController<ExampleControlActivity> controller;
    /**
     * The screen's Kart, set by connect; tests that build the screen themselves use
     * controller.get().kart instead.
     */
    private Kart kart;

    static Intent controlIntent(StandInKart standIn) {
        return new Intent().putExtra(AbstractKartControlActivity.EXTRAS_ENTITY, new RfCommDiscoveryEntity(standIn.device()));
    }

    private String events() {
        return controller.get().events().toString();
    }

    /** Value the stand-in kart holds for a control register, once the app has committed it. */
    private int held(KartControlRegister register) throws Exception {
        shadowOf(getMainLooper()).idle();
        return standIn.controlRegister(register.getAddress());
    }

    @Before
    public void open() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        standIn = new StandInKart("Kart #1", "00:11:22:33:44:55");
    }

    private void connect() throws Exception {
        controller = Robolectric.buildActivity(ExampleControlActivity.class, controlIntent(standIn)).setup();
        kart = controller.get().kart;
        // Returns only once the connected event has appeared, so later steps start on a live link;
        // idleUntil gives up after 500 rounds of 10 ms, about five seconds, and the assert then
        // fails.
        assertTrue(idleUntil(() -> events().contains("connected: true")));
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void connectSendsTheWholeControlStateAndPauseDisconnects() throws Exception {
        connect();
        // Right after connecting, every control register must match on both sides, which shows
        // that the connect sends the whole state and not just changed values.
        for (KartControlRegister register : KartControlRegister.values()) {
            assertEquals(register.name(), kart.getControlRegisterUnsigned(register), held(register));
        }
        // The 16 is the part that drops once the kart reports steering position 0 and
        // RestartSlaves is cleared, as the steering test shows.
        assertEquals(7 + 16, held(KartControlRegister.HardwareSettings));
        // Pausing closes the link, and the last event is the disconnect; resume puts the screen
        // back so close() can run its usual pause, stop and destroy.
        controller.pause();
        assertTrue(events().endsWith("connected: false\n"));
        controller.resume();
    }

    @Test
    public void failedConnectReportsMessageThenStatus() throws Exception {
        // With the adapter off the connect fails before any link exists: the error message arrives
        // first and the status event after it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        controller = Robolectric.buildActivity(ExampleControlActivity.class, controlIntent(standIn)).setup();
        assertTrue(idleUntil(() -> events().contains("connected: false")));
        assertEquals("Connection setup error: Bluetooth adapter is deactivated, please enable it to find Bluetooth devices.\n"
                + "connected: false\n", events());
        // On a kart that never connected, run followed by cancelRunningSequence leaves no sequence
        // running.
        controller.get().kart.run(KartSequence.Builder().nop().build());
        controller.get().kart.cancelRunningSequence();
        assertFalse(controller.get().kart.isSequenceRunning());
        controller.pause().stop().destroy();

        // Second attempt: Bluetooth is on but the device is unbonded, so the connect has to pair,
        // and with the default shadow the pairing does not succeed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(standIn.device()).setBondState(BluetoothDevice.BOND_NONE);
        controller = Robolectric.buildActivity(ExampleControlActivity.class, controlIntent(standIn)).setup();
        assertTrue(idleUntil(() -> events().contains("connected: false")));
        assertEquals("Connection setup error: Unable to pair with device!\nconnected: false\n", events());
    }

    /** A device whose pairing, once started, waits for the user's answer, as a phone's does. */
    @Implements(BluetoothDevice.class)
    public static class PairingDevice extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected boolean createBond() {
            // Reports that pairing started but leaves the bond state as the test sets it, so the
            // connect keeps waiting on it.
            return true;
        }
    }

    @Test
    @Config(shadows = PairingDevice.class)
    public void refusedPairingEndsTheConnect() throws Exception {
        // BOND_BONDING makes the device look mid-pairing when the connect starts.
        shadowOf(standIn.device()).setBondState(BluetoothDevice.BOND_BONDING);
        controller = Robolectric.buildActivity(ExampleControlActivity.class, controlIntent(standIn)).setup();
        // the connect waits for the pairing; then the user refuses it
        assertTrue(idleUntil(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.TIMED_WAITING
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().equals(RfCommTransport.class.getName())))));
        // The test drops the bond to none, the user's refusal, only after some thread is seen in a
        // timed wait inside RfCommTransport, that is, after the connect has begun waiting.
        shadowOf(standIn.device()).setBondState(BluetoothDevice.BOND_NONE);
        assertTrue(idleUntil(() -> events().contains("connected: false")));
        assertEquals("Connection setup error: Unable to pair with device!\nconnected: false\n", events());
    }

    @Test
    public void withoutEntityTheScreenFinishes() {
        // Only create runs: when the entity extra is missing, the screen finishes during onCreate
        // and shows a toast.
        controller = Robolectric.buildActivity(ExampleControlActivity.class, new Intent()).create();
        assertTrue(controller.get().isFinishing());
        assertEquals("No Kart entity!", ShadowToast.getTextOfLatestToast());
        // Cleared so that close() does not drive a finished screen through pause, stop and
        // destroy.
        controller = null;
    }

    @Test
    public void driveSpeedIsClampedByMaxSpeed() throws Exception {
        connect();
        // With a maximum of 10, a request of 12 is held as 10 and -12 as -10; the register is read
        // unsigned, so the short cast restores the sign.
        kart.setup().driveMaxSpeed(10);
        kart.setDriveSpeed(12);
        assertEquals(10, held(KartControlRegister.DriveSpeed));
        kart.setDriveSpeed(-12);
        assertEquals(-10, (short) held(KartControlRegister.DriveSpeed));
        // Normalized speed is scaled by 15, not by the maximum: 0.5 gives 7, and 8 reads back as
        // 8/15. Two increases and one decrease take 7 to 8.
        kart.setDriveSpeedNormalized(0.5f);
        assertEquals(7, kart.getDriveSpeed());
        kart.increaseDriveSpeed();
        kart.increaseDriveSpeed();
        kart.decreaseDriveSpeed();
        assertEquals(8, held(KartControlRegister.DriveSpeed));
        assertEquals(8 / 15f, kart.getDriveSpeedNormalized(), 1e-6);
        // Lowering the maximum to 5 pulls the current speed of 8 down to 5 at once, with no new
        // setDriveSpeed call.
        kart.setup().driveMaxSpeed(5);
        assertEquals(5, held(KartControlRegister.DriveSpeed));
    }

    @Test
    public void steeringIsClampedAndResetEndsOnPositionZero() throws Exception {
        connect();
        // The position range ends at 600, so 700 is held as 600 and -5 as 0.
        kart.setSteeringPosition(700);
        assertEquals(600, held(KartControlRegister.SteeringPosition));
        kart.setSteeringPosition(-5);
        assertEquals(0, held(KartControlRegister.SteeringPosition));
        // Normalized 0.5 lands at 450; turnSteeringBy works in raw units (450 - 50 = 400), while
        // turnSteeringNormalizedBy(0.25) from 450 ends at 600.
        kart.setSteeringPositionNormalized(0.5f);
        assertEquals(450, kart.getSteeringControlPosition());
        assertEquals(0.5f, kart.getSteeringControlPositionNormalized(), 1e-6);
        kart.turnSteeringBy(-50);
        assertEquals(400, held(KartControlRegister.SteeringPosition));
        kart.setSteeringPosition(450);
        kart.turnSteeringNormalizedBy(0.25f);
        assertEquals(600, held(KartControlRegister.SteeringPosition));
        // After the maximum drops to 400, the kart holds 200.
        kart.setup().steeringMaxPosition(400);
        assertEquals(200, held(KartControlRegister.SteeringPosition));

        assertEquals(7 + 16, held(KartControlRegister.HardwareSettings));
        // A status frame reporting steering position 0 makes Kart clear RestartSlaves from its
        // hardware settings. The test waits for that on the Kart side before it reads the
        // register, which is then 7.
        standIn.sendStatus(KartStatusRegister.SteeringPosition.getAddress(), 0);
        assertTrue(idleUntil(() -> !kart.setup().hardwareSettings().contains(KartHardwareSettings.RestartSlaves)));
        assertEquals(7, held(KartControlRegister.HardwareSettings));
    }

    @Test
    public void ledsAreBitsOfRegisterSix() throws Exception {
        connect();
        kart.setLed(0, true);
        kart.setLed(2, true);
        assertEquals(5, held(KartControlRegister.LEDs));
        kart.toggleLed(0);
        kart.toggleLed(3);
        assertEquals(12, held(KartControlRegister.LEDs));
        assertTrue(kart.getLed(2));
        assertFalse(kart.getLed(0));
        kart.setLed(2, false);
        assertEquals(8, held(KartControlRegister.LEDs));
        assertThrows(IndexOutOfBoundsException.class, () -> kart.setLed(4, true));
        assertThrows(IndexOutOfBoundsException.class, () -> kart.getLed(-1));
        assertThrows(IndexOutOfBoundsException.class, () -> kart.toggleLed(4));
    }

    @Test
    public void statusFramesReachRegistersListenersAndGetters() throws Exception {
        connect();
        List<String> changes = new ArrayList<>();
        // Records register=value for each status change that Kart reports to listeners.
        kart.addStatusRegisterListener((sender, register, value) -> changes.add(register + "=" + value));
        standIn.sendStatus(KartStatusRegister.SteeringPosition.getAddress(), 450);
        standIn.sendStatus(KartStatusRegister.SteeringStatus.getAddress(), 0xFE);
        // Address 32 draws no listener call: six frames are sent, but only five changes are
        // expected.
        standIn.sendStatus(32, 1);
        standIn.sendStatus(KartStatusRegister.BatteryVoltageLevel.getAddress(), 24000);
        assertTrue(idleUntil(() -> events().contains("battery")));
        standIn.sendStatus(KartStatusRegister.ExternalEndSwitchState.getAddress(), 0xFF);
        standIn.sendStatus(KartStatusRegister.HallSensorCounter1.getAddress(), 0xFFFF);
        assertTrue(idleUntil(() -> changes.size() == 5));

        // Listeners see values as Kart keeps them, not as sent: 0xFE for SteeringStatus arrives as
        // 2 and 0xFF for the end switch as 1, while 0xFFFF for the hall counter stays 65535.
        assertEquals(List.of("SteeringPosition=450", "SteeringStatus=2", "BatteryVoltageLevel=24000",
                "ExternalEndSwitchState=1", "HallSensorCounter1=65535"), changes);
        // The screen gets position 450, reached true and battery 0.5 for a raw 24000; the end
        // switch and hall counter frames add no event lines.
        assertTrue(events().endsWith("connected: true\nsteering position: 450\nsteering reached: true\nbattery: 0.5\n"));
        assertEquals(450, kart.getSteeringPosition());
        assertEquals(0.5f, kart.getSteeringPositionNormalized(), 1e-6);
        assertTrue(kart.isSteeringPositionReached());
        assertFalse(kart.isSteeringEndContactTriggered());
        assertEquals(0.5f, kart.getBatteryLevel(), 1e-6);
        // The signed getter still gives 65535 for this register, not -1.
        assertEquals(65535, kart.getStatusRegisterSigned(KartStatusRegister.HallSensorCounter1));
        assertEquals(1, kart.getStatusRegisterUnsigned(KartStatusRegister.ExternalEndSwitchState));

        // SteeringStatus 1 flips both flags, so the end contact is triggered and the position is
        // not reached; a battery value of 30000 reads as level 1.
        standIn.sendStatus(KartStatusRegister.SteeringStatus.getAddress(), 1);
        standIn.sendStatus(KartStatusRegister.BatteryVoltageLevel.getAddress(), 30000);
        assertTrue(idleUntil(() -> kart.getBatteryLevel() == 1f));
        assertTrue(kart.isSteeringEndContactTriggered());
        assertFalse(kart.isSteeringPositionReached());
    }

    @Test
    public void lostLinkReportsStatusFalse() throws Exception {
        connect();
        // A running sequence ends when the link drops, so isSequenceRunning turns false along with
        // the disconnect event.
        kart.run(KartSequence.Builder().nop().build());
        standIn.switchOff();
        assertTrue(idleUntil(() -> events().endsWith("connected: false\n")));
        assertFalse(kart.isSequenceRunning());
    }

    @Test
    public void communicationErrorReachesMessage() throws Exception {
        connect();
        // The frame is sent from a separate thread and joined before idling; the app then reports
        // a transport error and drops the link, yet Kart still stores the distance value of 5.
        Thread kartSide = new Thread(() -> {
            try {
                standIn.sendStatus(KartStatusRegister.DistanceSensor.getAddress(), 5);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        kartSide.start();
        kartSide.join();
        assertTrue(idleUntil(() -> events().contains("connected: false")));
        assertTrue(events(), events().contains("Communication error: Transport error: "));
        assertEquals(5, kart.getStatusRegisterSigned(KartStatusRegister.DistanceSensor));
    }

    @Test
    public void sequenceRunsUntilTheKartEndsIt() throws Exception {
        connect();
        // Encoded, this is four words plus a closing 0xF000, the word KartSequenceTest also gets
        // for END:0; drive(-15) gives 0x1FF1, the same word drive(-20) gives there.
        KartSequence sequence = KartSequence.Builder().drive(-15).during(1000).ledOn(1).jump(0).build();
        kart.run(sequence);
        // A second run while the first is running leaves the fifo ending with the first sequence's
        // words, so the nop sequence is not sent after it.
        kart.run(KartSequence.Builder().nop().build());
        assertEquals(2, held(KartControlRegister.SequenceControlRegister));
        List<Integer> fifo = standIn.sequenceFifo();
        assertEquals(List.of(0x1FF1, 0x9064, 0x4001, 0xE000, 0xF000), fifo.subList(fifo.size() - 5, fifo.size()));
        assertTrue(kart.isSequenceRunning());

        // The kart ends the sequence by reporting SequenceStatus 1 then 0; Kart then fires
        // sequenceCompleted and sets the control register back to 0.
        standIn.sendStatus(KartStatusRegister.SequenceStatus.getAddress(), 1);
        standIn.sendStatus(KartStatusRegister.SequenceStatus.getAddress(), 0);
        assertTrue(idleUntil(() -> events().contains("sequence completed")));
        assertFalse(kart.isSequenceRunning());
        assertEquals(0, held(KartControlRegister.SequenceControlRegister));

        // cancelRunningSequence also returns the register to 0, with no status frame from the
        // kart.
        kart.run(sequence);
        assertEquals(2, held(KartControlRegister.SequenceControlRegister));
        kart.cancelRunningSequence();
        assertEquals(0, held(KartControlRegister.SequenceControlRegister));
    }
}
