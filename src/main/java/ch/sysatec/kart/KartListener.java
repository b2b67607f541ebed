package ch.sysatec.kart;

/**
 * Callbacks a Kart raises for connection, sequence, steering, battery and message events.
 */
public interface KartListener
{
   void connectionStatusChanged(Kart sender, boolean isConnected);

   void sequenceCompleted(Kart sender);             // Indicates that the executing sequence has come to an end.

   void steeringPositionChanged(Kart sender, int currentPosition, float normalizedPosition);

   void steeringPositionReachedChanged(Kart sender, boolean newState);

   void batteryVoltageChanged(Kart sender, float newLevel);

   void message(Kart sender, String message);
}
