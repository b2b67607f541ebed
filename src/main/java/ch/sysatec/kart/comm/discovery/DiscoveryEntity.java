package ch.sysatec.kart.comm.discovery;

import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.transport.Transport;

import java.io.Serializable;
import java.util.List;

/**
 * Discovered entity.
 * Contains the informations about an entity useful to the user
 * or needed to setup a connection.
 */
public interface DiscoveryEntity extends Serializable {

    /**
     * Human readable identifier, often matching the one configured by the user.
     *
     * @return Name of the entity
     */
    String getFriendlyName();

    /**
     * Human readable description of the entity.
     * This field might be null if the discovery does not give this information.
     *
     * @return Description of the entity
     */
    String getDescription();

    /**
     * Unique universal identification string.
     *
     * @return Identification of the entity
     */
    String getUuid();

    /**
     * Useful to tell which transport implementation has to be instantiated
     * to be able to communicate with the entity.
     *
     * @return Class of the implementation
     */
    Class<? extends Transport> getTransportImplementation();

    /**
     * Useful to tell with which protocols the entity can communicate.
     *
     * @return Protocol classes the entity can communicate with
     */
    List<Class<? extends Protocol>> getSupportedProtocols();

    /**
     * This overloads rather than overrides Object.equals. It is chosen only when the argument's
     * static type is DiscoveryEntity, so collections calling equals(Object) never use it.
     */
    boolean equals(DiscoveryEntity discoveryEntity);
}
