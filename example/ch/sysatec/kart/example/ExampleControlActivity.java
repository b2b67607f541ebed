/*
 * The library's one short example: a remote-control screen as a caller writes it. It extends
 * AbstractKartControlActivity, shows the kart's events as text, and its options menu opens the
 * kart setup popup. A caller declares such a screen in its manifest under the remote-control
 * category (see README.md).
 */
package ch.sysatec.kart.example;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import ch.sysatec.kart.AbstractKartControlActivity;
import ch.sysatec.kart.Kart;

public class ExampleControlActivity extends AbstractKartControlActivity {

    private TextView events;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        events = new TextView(this);
        setContentView(events);
    }

    public CharSequence events() {
        return events.getText();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Setup");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        showKartSetupPopup();
        return true;
    }

    private void show(String line) {
        events.append(line + "\n");
    }

    @Override
    public void connectionStatusChanged(Kart sender, boolean isConnected) {
        show("connected: " + isConnected);
    }

    @Override
    public void sequenceCompleted(Kart sender) {
        show("sequence completed");
    }

    @Override
    public void steeringPositionChanged(Kart sender, int currentPosition, float normalizedPosition) {
        show("steering position: " + currentPosition);
    }

    @Override
    public void steeringPositionReachedChanged(Kart sender, boolean newState) {
        show("steering reached: " + newState);
    }

    @Override
    public void batteryVoltageChanged(Kart sender, float newLevel) {
        show("battery: " + newLevel);
    }

    @Override
    public void message(Kart sender, String message) {
        show(message);
    }
}
