/*
 * Defines kart hardware option flags and converts a set of them to and from a single integer
 * bitmask. The three low bits are inverted, so a cleared bit means the option is on and the empty
 * set encodes as 7. The two higher options are positive bits 8 and 16. fromInt mirrors toInt, so a
 * value survives the round trip as long as only bits 1 to 16 are used.
 */
package ch.sysatec.kart;

import java.util.EnumSet;

public enum KartHardwareSettings
{
   InverseDriveMotorDirection,
   InverseSteeringDirection,
   InverseSteeringEndContactPosition,
   EmulateSteeringEndContact,
   RestartSlaves;

   static int toInt(EnumSet<KartHardwareSettings> settings)
   {
      // Starts with bits 1, 2 and 4 set; e.g. {InverseSteeringDirection, RestartSlaves} gives 7 &
      // ~2 = 5, then 5 + 16 = 21.
      int value = 7;
      for(KartHardwareSettings setting : settings)
      {
         switch (setting)
         {
            case InverseDriveMotorDirection:
               value &= ~1;
               break;
            case InverseSteeringDirection:
               value &= ~2;
               break;
            case InverseSteeringEndContactPosition:
               value &= ~4;
               break;
            case EmulateSteeringEndContact:
               // Adding works like setting the bit because an EnumSet holds each constant once and
               // 7 has bits 8 and 16 clear.
               value += 8;
               break;
            case RestartSlaves:
               value += 16;
               break;
         }
      }
      return value;
   }

   /**
    * Bits above 16 are ignored; e.g. 21 has bit 2 clear and bit 16 set, giving
    * InverseSteeringDirection and RestartSlaves.
    */
   static EnumSet<KartHardwareSettings> fromInt(int value)
   {
      EnumSet<KartHardwareSettings> set =  EnumSet.noneOf(KartHardwareSettings.class);
      if ((value & 1) == 0)
      {
         set.add(InverseDriveMotorDirection);
      }
      if ((value & 2) == 0)
      {
         set.add(InverseSteeringDirection);
      }
      if ((value & 4) == 0)
      {
         set.add(InverseSteeringEndContactPosition);
      }
      if ((value & 8) != 0)
      {
         set.add(EmulateSteeringEndContact);
      }
      if ((value & 16) != 0)
      {
         set.add(RestartSlaves);
      }
      return set;
   }
}
