package ch.sysatec.kart.comm.discovery;

/**
 * Callback for discovery events.
 */
public interface DiscoveryListener {

    /**
     * Called when a new entity has been discovered by a discovery service.
     *
     * @param discovery Discovery service instance that found the entity
     * @param entity Found entity information
     */
    void entityFoundIndication(Discovery discovery, DiscoveryEntity entity);

    /**
     * Called in case of an error during the discovery process.
     *
     * @param discovery Discovery service instance that encountered an error, may be null
     * @param message Error description
     */
    void errorIndication(Discovery discovery, String message);
}
