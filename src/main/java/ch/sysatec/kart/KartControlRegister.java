/*
 * Lists the kart's control registers, each with a fixed address. COUNT sizes the register arrays,
 * so every address must stay below 16; UpdateInterval uses the highest one, 15.
 */
package ch.sysatec.kart;

/**
 * Kart control registers.
 */
public enum KartControlRegister {
    DrivePwmPeriod(0),

    DriveSpeed(1),

    SteeringStepPeriod(2),

    SteeringPosition(3),

    SteeringEndSwitchAddress(4),

    HardwareSettings(5),

    LEDs(6),

    SequenceControlRegister(7),

    SequenceFifoRegister(8),

    UpdateInterval(15);


    /** Count of control registers. */
    static final int COUNT = 16;

    public int getAddress() { return address; }

    KartControlRegister(int address) {
        this.address = address;
    }
    private final int address;
}
