/*
 * Bundles two text views and an image view for one displayed device entry.
 */
package ch.sysatec.kart;

import android.widget.ImageView;
import android.widget.TextView;

class KartDiscoveryViewCell
{
   TextView deviceName;
   TextView deviceAddress;
   ImageView icon;
}
