package ch.sysatec.kart.comm.discovery;

import android.content.Context;

/**
 * Interface for all discovery implementations.
 * A discovery implementation provides objects corresponding to discovered
 * entities implementing the DiscoveryEntity interface.
 */
public interface Discovery {

    /**
     * Starts a discovery process.
     * After calling this method, the discovery will perform
     * entities lookup operations.
     * The discovery listener will be informed about any entity found.
     *
     * @param discoveryListener Object informed when a new entity was found
     * @param context Application context
     * @return true if the discovery process was started successfully
     */
    boolean startDiscovery(DiscoveryListener discoveryListener, Context context);

    /**
     * Stops the pending discovery if there is any.
     * Use it to stop the discoveries when you found the entity you wanted.
     */
    void stopDiscovery();
}
