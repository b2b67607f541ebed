/*
 * Callback that receives the kart, the status register that changed and its new value.
 */
package ch.sysatec.kart;

public interface KartStatusRegisterListener
{
   void statusRegisterHasChanged(
         Kart sender,
         KartStatusRegister reg,
         int newValue);
}
