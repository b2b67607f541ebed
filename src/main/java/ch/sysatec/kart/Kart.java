package ch.sysatec.kart;

import android.os.Handler;

import ch.sysatec.kart.comm.CommunicationSetup;
import ch.sysatec.kart.comm.CommunicationSetupListener;
import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.protocol.ProtocolListener;
import ch.sysatec.kart.comm.protocol.ProtocolState;
import ch.sysatec.kart.utils.Limits;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Kart interface: wrapper to command servomotors and read sensors.
 */
public class Kart {

    /** Maximal kart speed. */
    public static final int MAXIMAL_SPEED = 15;

    /** Minimal kart speed. */
    public static final int MINIMAL_SPEED = -MAXIMAL_SPEED;

    /** Kart batteries maximal voltage (in mV). */
    private static final float MAXIMAL_BATTERIES_LEVEL = 26000;

    /** Kart batteries minimal voltage (in mV). */
    private static final float MINIMAL_BATTERIES_LEVEL = 22000;

    private static final int CONTROL_REGISTER_SYNC_INTERVAL_MS = 100;

    //
    // Setup
    //

    private final KartSetup setup;

    /**
     * Create a Kart class instance. This constructor
     * is not visible to public.
     */
    Kart() {
        // Register writes made here only fill the local cache; nothing is sent before a connection
        // exists.
        setup = new KartSetup(new KartSetup.KartSetupListener() {
            @Override
            public void parameterChanged(KartSetup.Parameter parameter) {
                // Each setup change is pushed to its matching control register so the cached value
                // follows the setup.
                switch (parameter) {
                    case DrivePwmPeriod:
                        setControlRegister(KartControlRegister.DrivePwmPeriod, setup.drivePwmPeriod());
                        break;

                    case DriveMaxSpeed:
                        setDriveSpeed(getDriveSpeed());

                    case SteeringStepPeriod:
                        setControlRegister(KartControlRegister.SteeringStepPeriod, setup.steeringStepPeriod());
                        break;

                    case SteeringEndSwitchAddress:
                        setControlRegister(KartControlRegister.SteeringEndSwitchAddress, setup.steeringEndSwitchAddress());
                        break;

                    case SteeringMaxPosition:
                        // A new maximum moves the target back to the centre; setSteeringPosition
                        // clamps to [0, steeringMaxPosition].
                        setSteeringPositionNormalized(0);
                        break;

                    case HardwareSettings:
                        setControlRegister(KartControlRegister.HardwareSettings, KartHardwareSettings.toInt(setup.hardwareSettings()));
                        break;

                    case UpdateInterval:
                        setControlRegister(KartControlRegister.UpdateInterval, setup.updateIntervalMs());
                        break;
                }
            }
        });
        // Fills the control register cache from the setup. These registers start uncommitted and
        // are marked uncommitted again on connect, so the kart gets the full state once online.
        setControlRegister(KartControlRegister.DrivePwmPeriod, setup.drivePwmPeriod());
        setControlRegister(KartControlRegister.SteeringStepPeriod, setup.steeringStepPeriod());
        setControlRegister(KartControlRegister.SteeringEndSwitchAddress, setup.steeringEndSwitchAddress());
        setControlRegister(KartControlRegister.HardwareSettings, KartHardwareSettings.toInt(setup.hardwareSettings()));
        setControlRegister(KartControlRegister.UpdateInterval, setup.updateIntervalMs());
        setControlRegister(KartControlRegister.DriveSpeed, 0);
        setControlRegister(KartControlRegister.SteeringPosition, setup.steeringCenterPosition());
        setControlRegister(KartControlRegister.LEDs, 0);
        // Turns raw status register changes into the higher level KartListener callbacks.
        addStatusRegisterListener(kartListenerDispatcher);
    }

    /**
     * Get the Kart setup instance for this Kart.
     * @return the Kart setup instance.
     */
    public KartSetup setup() {
        return setup;
    }



    //
    // Connection
    //

    /**
     * Connect to a kart using the passed entity. This method will link
     * this object with the passed entity and the resulting connection status
     * through callback methods.
     * @param entity the kart communication entity.
     */
    void connect(DiscoveryEntity entity) {
        CommunicationSetup.connect(entity, protocolListener, commSetupListener);
    }

    /**
     * Disconnect from a kart. Any resources related with the communication
     * will be disposed.
     */
    void disconnect() {
        // Stop commits before dropping the protocol. The commit task also checks for a null
        // protocol before each pass.
        if (commitTask != null) commitTask.stop();
        if (protocol != null) protocol.dispose();
        protocol = null;
        // A sequence sent over this link ends with it, so a later run is accepted.
        sequenceState = SequenceState.Idle;
    }
    /**
     * Receives the outcome of connect(). On success it stores the protocol and starts committing.
     * On failure it notifies listeners with a message and then a disconnected status.
     */
    private final CommunicationSetupListener commSetupListener = new CommunicationSetupListener() {
        @Override
        public void communicationSetupSucceeded(Protocol protocol) {
            Kart.this.protocol = protocol;
            // Marks every control register uncommitted so the kart receives the whole cached
            // state, not only values changed since the last commit.
            uncommittedControlRegisters.addAll(EnumSet.allOf(KartControlRegister.class));
            commitTask = new CommitTask(false);
            commitTask.start();
            for (KartListener l : kartListeners) {
                l.connectionStatusChanged(Kart.this, true);
            }
        }

        @Override
        public void communicationSetupFailed(String reason) {
            // Listeners get the error text before the connection status change.
            for (KartListener l : kartListeners) {
                l.message(Kart.this, "Connection setup error: " + reason);
            }
            for (KartListener l : kartListeners) {
                l.connectionStatusChanged(Kart.this, false);
            }
        }
    };

     private Protocol protocol;
     /**
      * Receives register values, state changes and errors from the protocol for this kart.
      */
     private final ProtocolListener protocolListener = new ProtocolListener() {
        @Override
        public void registerValueIndication(Protocol protocol, KartStatusRegister register, int value) {
            // Filter some values
            switch (register) {
                case SteeringPosition:
                    // A steering position of 0 while a reset is pending ends the reset and clears
                    // RestartSlaves. The case then falls through, so the position is also masked
                    // to 16 bits.
                    if (value == 0 && steeringResetInProgress) {
                        setup().clearHwSetting(KartHardwareSettings.RestartSlaves);
                        steeringResetInProgress = false;
                    }
                case HallSensorCounter1:
                case HallSensorCounter2:
                case BatteryVoltageLevel:
                case DistanceSensor:
                case SequenceStatus:
                case ProximitySensor1:
                case ProximitySensor2:
                case ProximitySensor3:
                case ProximitySensor4:
                case AmbientLightSensor1:
                case AmbientLightSensor2:
                case AmbientLightSensor3:
                case AmbientLightSensor4:
                    // Masks to the low 16 bits before comparing, so the cached value matches the
                    // stored unsigned form.
                    value = value & 0xFFFF;
                    break;

                case SteeringStatus:
                    value = value & 0x03;
                    break;

                case ExternalEndSwitchState:
                    value = value & 0x01;
                    break;
            }
            // Detect a change and save the value
            boolean changed = statusRegisters[register.getAddress()] != value;
            statusRegisters[register.getAddress()] = value;
            // Notify listeners
            if (changed) {
                for (KartStatusRegisterListener l : statusRegistersListeners) {
                    l.statusRegisterHasChanged(Kart.this, register, value);
                }
            }
        }

        @Override
        public void stateChangeIndication(Protocol protocol, ProtocolState state) {
            // Any state other than Online counts as offline. Listeners are told first, then the
            // connection is torn down.
            boolean online = (state == ProtocolState.Online);
            for (KartListener l : kartListeners) {
                l.connectionStatusChanged(Kart.this, online);
            }
            if (!online) {
                disconnect();
            }
        }

        @Override
        public void errorIndication(Protocol protocol, String error) {
            for (KartListener l : kartListeners) {
                l.message(Kart.this, "Communication error: " + error);
            }
        }
    };

    /**
     * Ask to commit all control registers to the protocol layer. This leads to send
     * the control registers to the kart.
     */
    private void commitControlRegisters() {
        if (commitTask != null) {
            commitTask.commitHandler.post(new CommitTask(false));
        }
    }

    /**
     * Task sending the uncommitted control registers to the protocol.
     */
    private class CommitTask implements Runnable {

        CommitTask(boolean continuously) {
            this.continuously = continuously;
        }

        @Override
        public void run() {
            if (protocol != null && protocol.isReady()) {
                for (KartControlRegister r : uncommittedControlRegisters) {
                    // Removed before its value is read, so a change made meanwhile marks it again.
                    synchronized (uncommittedControlRegisters) {
                        uncommittedControlRegisters.remove(r);
                    }
                    protocol.setRegisterValue(r, controlRegisters[r.getAddress()]);
                }
            }
            // A continuous task re-posts itself every CONTROL_REGISTER_SYNC_INTERVAL_MS.
            if (continuously) {
                commitHandler.postDelayed(this, CONTROL_REGISTER_SYNC_INTERVAL_MS);
            }
        }

        void start() {
            commitHandler.post(this);
        }

        void stop() {
            commitHandler.removeCallbacks(this);
        }

        /**
         * The handler binds to the looper of the thread that creates the task.
         */
        private final Handler commitHandler = new Handler();
        private final boolean continuously;
    }

    private CommitTask commitTask;



    //
    // Driving
    //

    /**
     * Set the kart driving speed.
     * If speed is under {@link #MINIMAL_SPEED} or over {@link #MAXIMAL_SPEED},
     * the speed will be clamped over or under the limit.
     * @param speed between {@link #MINIMAL_SPEED} and {@link #MAXIMAL_SPEED}.
     */
    public void setDriveSpeed(int speed) {
        setControlRegister(KartControlRegister.DriveSpeed,
                Integer.signum(speed) * Limits.limit(Math.abs(speed), 0, setup.driveMaxSpeed()).intValue());
    }

    /**
     * Set the kart driving speed in a normalized range.
     * If normalized is under -1 or over 1, the speed will be clamped over or under 1.
     * @param normalizedSpeed normalized speed, between -1 and 1 with 0 in the middle.
     */
    @SuppressWarnings("unused")
    public void setDriveSpeedNormalized(float normalizedSpeed) {
        // Scales by MAXIMAL_SPEED and truncates toward zero, then setDriveSpeed clamps. For
        // example, 0.5 gives (int) 7.5 = 7.
        setDriveSpeed((int) (normalizedSpeed * MAXIMAL_SPEED));
    }

    /**
     * Increment the kart speed by one. This does not lead to move the kart.
     * Calling this function two times quickly will not always lead to increase of two
     * the kart speed because the kart registers need to be updated by the application
     * update.
     */
    @SuppressWarnings("unused")
    public void increaseDriveSpeed() {
        setDriveSpeed(getDriveSpeed()+1);
    }

    /**
     * Decrement the kart speed by one. This does not lead to move the kart.
     * Calling this function two times quickly will not always lead to increase of two
     * the kart speed because the kart registers need to be updated by the application
     * update.
     */
    @SuppressWarnings("unused")
    public void decreaseDriveSpeed() {
        setDriveSpeed(getDriveSpeed()-1);
    }

    /**
     * Return the kart speed target in kart-based units. This function does not return
     * the actual vehicle speed.
     * @return drive MCU speed target, between {@link #MINIMAL_SPEED} and {@link #MAXIMAL_SPEED}.
     */
    public int getDriveSpeed() {
        // Drive speed is one signed (e.g. current speed = -12)
        return getControlRegisterSigned(KartControlRegister.DriveSpeed);
    }

    /**
     * Return the kart speed target in a normalized range. This function does not return
     * the actual vehicle speed.
     * @return drive control MCU speed target, normalized between -1 and 1, 0 is at the center.
     */
    public float getDriveSpeedNormalized() {
        return getControlRegisterSigned(KartControlRegister.DriveSpeed) / (float) MAXIMAL_SPEED;
    }



    //
    // Steering
    //

    /**
     * Set the steering MCU target position.
     * @param position position, depends on the maximal steering position.
     */
    public void setSteeringPosition(int position) {
        setControlRegister(KartControlRegister.SteeringPosition,
                Limits.limit(position, 0, setup.steeringMaxPosition()).intValue());
    }

    /**
     * Set the steering MCU target position in a normalized range. If normalized is outside of [-1..1] the
     * range, it is clamped to it.
     * @param normalizedPosition position between -1 and 1, 0 is at the center of the steering.
     */
    public void setSteeringPositionNormalized(float normalizedPosition) {
        // Maps [-1..1] onto [0..2*center]. With center 1000: -1 gives 0, 0 gives 1000, 1 gives
        // 2000. setSteeringPosition then clamps.
        setSteeringPosition((int) (normalizedPosition * setup.steeringCenterPosition() + setup.steeringCenterPosition()));
    }

    /**
     * Get steering MCU target position.
     * @return steering position, depends on the maximal steering position.
     */
    @SuppressWarnings("unused")
    public int getSteeringControlPosition() {
        return getControlRegisterSigned(KartControlRegister.SteeringPosition) & 0xFFFF;
    }

    /**
     * Get the steering MCU target position in a normalized range.
     * @return steering MCU position, normalized between -1 and 1, 0 is at the center.
     */
    @SuppressWarnings("unused")
    public float getSteeringControlPositionNormalized() {
        // Inverse of the normalized mapping. With center 1000, position 1500 gives 0.5.
        return getSteeringControlPosition() / (float) setup.steeringCenterPosition() - 1;
    }

    /**
     * Turn the steering MCU target position by a relative value.
     * Calling this function two times quickly will not always lead to turn two times
     * the steering because the steering registers need to be updated by the application
     * update.
     * @param change amount to turn the steering.
     */
    @SuppressWarnings("unused")
    public void turnSteeringBy(int change) {
        setSteeringPosition(getSteeringControlPosition() + change);
    }

    /**
     * Turn the steering MCU target position by a relative value in the normalized range.
     * Calling this function two times quickly will not always lead to turn twice
     * the steering because the steering registers need to be updated by the application
     * update.
     * @param change amount to turn the steering, normalized with respect to the center.
     *               Because the normalized range is [-1..1], one must not forget to divide
     *               the value by two. E.g.
     *               <pre>
     *                   public static final int STEERING_CHANGE = 4096;
     *                   float normalizedChange = STEERING_CHANGE / (float) kart.setup().steeringCenterPosition();
     *               </pre>
     */
    @SuppressWarnings("unused")
    public void turnSteeringNormalizedBy(float change) {
        // Doubles the change before adding. With center 1000, change 0.1 moves the target by 200
        // raw units.
        setSteeringPositionNormalized(getSteeringControlPositionNormalized() + 2 * change);
    }

    /**
     * Get steering MCU introspection position.
     * @return steering introspection position, depends on the maximal steering position.
     */
    @SuppressWarnings("unused")
    public int getSteeringPosition() {
        return getStatusRegisterSigned(KartStatusRegister.SteeringPosition) & 0xFFFF;
    }

    /**
     * Get the steering MCU introspection position in a normalized range.
     * @return steering introspection position, normalized between -1 and 1, 0 is at the center.
     */
    @SuppressWarnings("unused")
    public float getSteeringPositionNormalized() {
        return getSteeringPosition() / (float) setup.steeringCenterPosition() - 1;
    }

    /**
     * Tells if the steering has reached the target position.
     * @return true if the steering has reached the target.
     */
    @SuppressWarnings("unused")
    public boolean isSteeringPositionReached() {
        // Bit 1 of SteeringStatus means the target is reached. Bit 0 is the end contact.
        return (getStatusRegisterSigned(KartStatusRegister.SteeringStatus) & 0x02) != 0;
    }

    /**
     * Tells if the steering external end contact is triggered. This output is
     * different from the steering positional limit.
     * @return true if the external end contact is triggered.
     */
    @SuppressWarnings("unused")
    public boolean isSteeringEndContactTriggered() {
        return (getStatusRegisterSigned(KartStatusRegister.SteeringStatus) & 0x01) != 0;
    }

    @SuppressWarnings({"unused", "deprecation"})
    public void resetSteering() {
        // Setting RestartSlaves starts the reset. registerValueIndication clears it once the
        // steering position reads 0.
        steeringResetInProgress = true;
        setup().setHwSetting(KartHardwareSettings.RestartSlaves);
    }

    private boolean steeringResetInProgress = false;



    /**
     * Return the batteries level
     * @return batteries level, normalized between 0 and 1.
     */
    @SuppressWarnings("unused")
    public float getBatteryLevel() {
        return Limits.limit(((getStatusRegisterSigned(KartStatusRegister.BatteryVoltageLevel) & 0xFFFF)
                - MINIMAL_BATTERIES_LEVEL)
                / (MAXIMAL_BATTERIES_LEVEL - MINIMAL_BATTERIES_LEVEL),
                0.0F, 1.0F).floatValue();
    }



    //
    // Status LEDs state
    //

    /**
     * Set a Led state.
     * @param index led index, between 0 and 3, inclusive.
     * @param on true to turn the led on, false to turn the led off.
     */
    @SuppressWarnings("unused")
    public void setLed(int index, boolean on) {
        // LED states are bits 0 to 3 of the LEDs register.
        if (index < 0 || index >= 4) throw new IndexOutOfBoundsException("Led index must be [0..3]");
        int leds = getControlRegisterSigned(KartControlRegister.LEDs);
        if (on) {
            leds |= 1 << index;
        } else {
            leds &= ~(1 << index);
        }
        setControlRegister(KartControlRegister.LEDs, leds);
    }

    /**
     * Get a Led state.
     * @param index led index, between 0 and 3, inclusive.
     * @return current state of the led, true if on, false if off.
     */
    @SuppressWarnings("unused")
    public boolean getLed(int index) {
        if (index < 0 || index >= 4) throw new IndexOutOfBoundsException("Led index must be [0..3]");
        int leds = getControlRegisterSigned(KartControlRegister.LEDs);
        return (leds & 1 << index) != 0;
    }

    /**
     * Toggle a Led state.
     * @param index led index, between 0 and 3, inclusive.
     */
    @SuppressWarnings("unused")
    public void toggleLed(int index) {
        if (index < 0 || index >= 4) throw new IndexOutOfBoundsException("Led index must be [0..3]");
        int leds = getControlRegisterSigned(KartControlRegister.LEDs);
        leds ^= 1 << index;
        setControlRegister(KartControlRegister.LEDs, leds);
    }



    //
    // Control register management
    //

    /**
     * Store a new value in a control register. The new value is not sent immediately,
     * a changed register is committed to the kart asynchronously.
     * This function handles both signed and unsigned write.
     * @param register control register.
     * @param value register value
     */
    public void setControlRegister(KartControlRegister register, int value) {
        boolean changed = value != controlRegisters[register.getAddress()];
        controlRegisters[register.getAddress()] = value;
        if (changed) {
            // The set is locked because the commit task reads and removes from it.
            synchronized (uncommittedControlRegisters) {
                uncommittedControlRegisters.add(register);
                commitControlRegisters();
            }
        }
    }

    /**
     * Read a control register value as stored.
     * @param register control register to get value.
     * @return control register value, signed.
     */
    public int getControlRegisterSigned(KartControlRegister register) {
        return controlRegisters[register.getAddress()];
    }

    /**
     * Read a control register value as an unsigned 16 bit value.
     * @param register control register to get value.
     * @return control register value, unsigned. [0..65535].
     */
    public int getControlRegisterUnsigned(KartControlRegister register) {
        return controlRegisters[register.getAddress()] & 0xFFFF;
    }

    /**
     * Indexed by KartControlRegister.getAddress(), so every address must stay below COUNT.
     */
    private final int[] controlRegisters = new int[KartControlRegister.COUNT];
    /**
     * Starts with every register so the first commit sends the whole cache.
     */
    private final EnumSet<KartControlRegister> uncommittedControlRegisters = EnumSet.allOf(KartControlRegister.class);



    //
    // Status register get
    //

    /**
     * Read a status register value as stored.
     * @param register status register to read from.
     * @return status register value.
     */
    public int getStatusRegisterSigned(KartStatusRegister register) {
        return statusRegisters[register.getAddress()];
    }

    /**
     * Read a status register value as an unsigned 16 bit value.
     * @param register status register to read from.
     * @return status register value, unsigned. [0..65535].
     */
    public int getStatusRegisterUnsigned(KartStatusRegister register) {
        return statusRegisters[register.getAddress()] & 0xFFFF;
    }
    /**
     * Indexed by KartStatusRegister.getAddress(), so every address must stay below COUNT.
     */
    private final int[] statusRegisters = new int[KartStatusRegister.COUNT];


    /**
     * Add a new event listener on status register value changes.
     * @param l status register listener.
     */
    public void addStatusRegisterListener(KartStatusRegisterListener l) {
        Objects.requireNonNull(l);
        // Duplicates are ignored, so a listener is called once per event.
        if (!statusRegistersListeners.contains(l)) statusRegistersListeners.add(l);
    }

    /**
     * Remove an event listener added with {@link #addStatusRegisterListener(KartStatusRegisterListener)}.
     * @param l status register listener.
     */
    @SuppressWarnings("unused")
    public void removeStatusRegisterListener(KartStatusRegisterListener l) {
        Objects.requireNonNull(l);
        statusRegistersListeners.remove(l);
    }

    private final List<KartStatusRegisterListener> statusRegistersListeners = new LinkedList<>();


    /**
     * Add a new event listener on kart status change.
     * @param l kart status listener.
     */
    public void addKartListener(KartListener l) {
        Objects.requireNonNull(l);
        if (!kartListeners.contains(l)) kartListeners.add(l);
    }

    /**
     * Remove an event listener added with {@link #addKartListener(KartListener)}.
     * @param l kart status listener.
     */
    @SuppressWarnings("unused")
    public void removeKartListener(KartListener l) {
        Objects.requireNonNull(l);
        kartListeners.remove(l);
    }

    private final List<KartListener> kartListeners = new LinkedList<>();



    //
    // Status register listeners
    //

    private final KartStatusRegisterListener kartListenerDispatcher = new KartStatusRegisterListener() {

        // Called only on changed values. It forwards each change to kartListeners as a specific
        // event.
        @Override
        public void statusRegisterHasChanged(Kart kart, KartStatusRegister register, int newValue) {
            switch (register) {
                case SteeringPosition:
                    for (KartListener l : kartListeners) {
                        l.steeringPositionChanged(Kart.this, getSteeringPosition(), getSteeringPositionNormalized());
                    }

                    break;

                case BatteryVoltageLevel:
                    for (KartListener l : kartListeners) {
                        l.batteryVoltageChanged(Kart.this, getBatteryLevel());
                    }
                    break;

                case SequenceStatus:
                    // Bit 0 of SequenceStatus is the kart's running flag. Busy moves to Running
                    // when it rises. Running moves to Idle when it falls, and the control register
                    // is reset to 0.
                    if        (sequenceState == SequenceState.Busy    && (newValue & 0x1) == 0x1) {
                        sequenceState = SequenceState.Running;
                    } else if (sequenceState == SequenceState.Running && (newValue & 0x1) == 0x0) {
                        protocol.setRegisterValue(KartControlRegister.SequenceControlRegister, 0);
                        sequenceState = SequenceState.Idle;
                        for (KartListener l : kartListeners) {
                            l.sequenceCompleted(Kart.this);
                        }
                    }
                    break;


                case SteeringStatus:
                    for (KartListener l : kartListeners) {
                        l.steeringPositionReachedChanged(Kart.this, isSteeringPositionReached());
                    }
                    break;
            }
        }
    };


    //
    // Sequence handling management
    //


    /**
     * Tells if the kart interprets a sequence.
     * @return true if the kart interprets a sequence.
     */
    @SuppressWarnings("unused")
    public boolean isSequenceRunning() {
        return sequenceState != SequenceState.Idle;
    }

    /**
     * Stop the currently running sequence.
     */
    @SuppressWarnings("unused")
    public void cancelRunningSequence() {
        if (protocol != null) protocol.setRegisterValue(KartControlRegister.SequenceControlRegister, 0);
    }


    /**
     * Transmit a kart sequence to the kart. If a sequence is already running,
     * or no kart is connected, the sequence is not transmitted.
     * @param sequence sequence to interpret.
     */
    @SuppressWarnings("unused")
    public void run(KartSequence sequence) {
        if (sequenceState != SequenceState.Idle || protocol == null) {
            return;
        }
        sequenceState = SequenceState.Busy;

        int[] ins = sequence.getKartVMInstructions();
        // Order matters: control 1, then every instruction into the FIFO, then an END instruction,
        // then control 2.
        protocol.setRegisterValue(KartControlRegister.SequenceControlRegister, 1);
        for (int instruction : ins) {
            protocol.setRegisterValue(KartControlRegister.SequenceFifoRegister, instruction);
        }
        protocol.setRegisterValue(KartControlRegister.SequenceFifoRegister, new KartSequence.Instruction(KartSequence.Instruction.OpCode.END, (short) 0).getKartVMInstruction());
        protocol.setRegisterValue(KartControlRegister.SequenceControlRegister, 2);
    }

    /**
     * Idle, then Busy once sent, then Running once the kart raises the status bit, then Idle
     * again.
     */
    private enum SequenceState { Idle, Busy, Running }
    private SequenceState sequenceState = SequenceState.Idle;
}
