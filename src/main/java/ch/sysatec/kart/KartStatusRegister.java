/*
 * Maps each kart status register to its numeric address from 0 to 15. The proximity and ambient
 * light sensors are numbered in reverse of their addresses; e.g. ProximitySensor1 is 11 and
 * AmbientLightSensor4 is 12.
 */
package ch.sysatec.kart;

public enum KartStatusRegister
{
   HallSensorCounter1        (0),
   HallSensorCounter2        (1),
   SteeringStatus            (2),
   SteeringPosition          (3),
   ExternalEndSwitchState    (4),
   BatteryVoltageLevel       (5),
   DistanceSensor            (6),
   SequenceStatus            (7),
   ProximitySensor1          (11),
   ProximitySensor2          (10),
   ProximitySensor3          (9),
   ProximitySensor4          (8),
   AmbientLightSensor1       (15),
   AmbientLightSensor2       (14),
   AmbientLightSensor3       (13),
   AmbientLightSensor4       (12);

   /**
    * Matches the sixteen constants, which use every address from 0 to 15 once.
    */
   static final int COUNT = 16;

   private final int address;

   KartStatusRegister(int address)
   {
      this.address = address;
   }

   public int getAddress()
   {
      return address;
   }

   /**
    * Linear search; any address outside 0 to 15 gives null.
    */
   public static KartStatusRegister fromAddress(int address)
   {
      for (KartStatusRegister register : values())
      {
         // Addresses are unique, so the first match is the only one.
         if (address == register.getAddress())
         {
            return register;
         }
      }
      return null;
   }
}
