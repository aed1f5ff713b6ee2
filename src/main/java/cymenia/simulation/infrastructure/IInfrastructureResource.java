package cymenia.simulation.infrastructure;

import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * Interface for the object comprising the infrastructure resources of a train, including allocated infrastructure
 * elements (nodes and edges), the associated path, and the time of the respective allocations
 */
public interface IInfrastructureResource {
    /**
     * Returns the link path of the requested resource
     */
    LinkPath getPath();

    /**
     * Returns the time the request for the resource was issued
     */
    Time getRequestTime();

    /**
     * Returns the time the resource was acquired
     */
    Time getGrantTime();

    /**
     * Returns the time the resource was released
     */
    Time getReleaseTime();

    /**
     * Returns the type of the overlap (e.g., spatial and/or temporal) with another infrastructure resource
     */
    OverlapType getOverlapType(IInfrastructureResource resource);

    /**
     * Returns the time of the overlap with another infrastructure resource
     */
    Duration getOverlapTime(IInfrastructureResource resource, OverlapType type);
}
