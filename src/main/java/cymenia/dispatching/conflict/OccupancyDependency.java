/*
 * Records that one train simulator occupies infrastructure another train requests, together with
 * the kind of overlap between them. Instances are built only through the static factory, and the
 * static scan supplies the overlap kind by comparing a given link edge against every edge on the
 * paths of the occupier's occupied resources.
 */
package cymenia.dispatching.conflict;

import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;

public class OccupancyDependency {
    private AbstractTrainSimulator occupier;
    private AbstractTrainSimulator requester;
    private OverlapType overlapType;

    /**
     * Sole way to build an instance, since the constructor is private; the arguments are stored as
     * given.
     */
    public static OccupancyDependency create(AbstractTrainSimulator occupier, 
                                             AbstractTrainSimulator requester,
                                             OverlapType overlapType) {
        return new OccupancyDependency(occupier, requester, overlapType);
    }


    private OccupancyDependency(AbstractTrainSimulator occupier, 
                                AbstractTrainSimulator requester,
                                OverlapType overlapType) {
        this.occupier = occupier;
        this.requester = requester;
        this.overlapType = overlapType;
    }

    // getters
    public AbstractTrainSimulator getOccupier() {
        return this.occupier;
    }
    public AbstractTrainSimulator getRequester() {
        return this.requester;
    }
    public OverlapType getOverlapType() {
        return this.overlapType;
    }


    /**
     * Walks resources, then each resource's path edges, in iteration order, so when several edges
     * overlap the first one found decides the result.
     */
    public static OverlapType getOccupancyDependencyType(AbstractTrainSimulator occupier,
                                                         AbstractTrainSimulator requester,
                                                         LinkEdge linkEdge) {
        for (IInfrastructureResource occupierResource : occupier.getOccupiedResources()) {
            for (LinkEdge occupierLinkEdge : occupierResource.getPath().getEdges()) {
                OverlapType type = occupierLinkEdge.getOverlapType(linkEdge);

                if (type.equals(OverlapType.NONE)) {
                    continue;
                } else {
                    return type;
                }
            }
        }

        // Reached when the occupier holds no resources or no edge overlaps.
        return OverlapType.NONE;
    }
}
