/*
 * Collects what is known about one train waiting for one infrastructure resource. It holds the
 * conflicts on that resource with their overlap times and the distance to where the resource must
 * be granted. Once the wait ends, it also holds the measured, pending and predicted waiting times.
 * The constructor fixes train and resource from the first conflict, later conflicts join only if
 * they concern the same resource, and the reported overlap time is the sum over all of them.
 */
package cymenia.simulation.prediction;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.conflict.TrainAttribute;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Length;

/**
 * Here all necessary data about a waiting train are stored.
 */
public class WaitingTimeInformation {

    public WaitingTimeInformation(AbstractTrainSimulator train, OccupancyConflict conflict) {
        this.train = train;
        resource = conflict.getAttribute(train).getResource();

        Duration overlapTime;
        // The flag passed to getOverlapingTime is true exactly when this train is the conflict's
        // next train, so the stored overlap is the one for this train's side.
        if (conflict.getAttributeNext().getTrainSimulator().equals(train)) {
            overlapTime = conflict.getOverlapingTime(true);
        } else {
            overlapTime = conflict.getOverlapingTime(false);
        }

        // Distance comes from the first resource group that contains the resource; if no group
        // contains it, the distance stays null.
        for (List<IInfrastructureResource> resources : train.getMaximumRequiredResourcesInPartialReleasing()) {
            if (resources.contains(resource)) {
                this.distanceToResource = train.getDistanceForGrantingResources(resources);
                break;
            }
        }
        conflictMap.put(conflict, overlapTime);
    }

    public void addConflict(OccupancyConflict conflict) {
        TrainAttribute trainAttr = conflict.getAttribute(train);
        // Conflicts that do not involve this train, or that concern another resource, are ignored;
        // re-adding a known conflict replaces its overlap time.
        if (trainAttr != null && trainAttr.getResource().equals(resource)) {
            Duration overlapTime;
            if (conflict.getAttributeNext().getTrainSimulator().equals(train)) {
                overlapTime = conflict.getOverlapingTime(true);
            } else {
                overlapTime = conflict.getOverlapingTime(false);
            }

            conflictMap.put(conflict, overlapTime);
        }
    }

    public final AbstractTrainSimulator getTrain() {
        return train;
    }
    public final IInfrastructureResource getResource() {
        return resource;
    }
    public final Length getDistanceToStop() {
        return distanceToResource;
    }
    /**
     * Sums all stored overlaps, so conflicts of 12 s and 8 s give 20 s.
     */
    public final Duration getOverlapTime() {
        double totalSeconds = 0.0;
        for (Duration overlap : conflictMap.values()) {
            totalSeconds += overlap.getTotalSecond();
        }
        return Duration.fromTotalSecond(totalSeconds);
    }
    public void setWaitingTime(Duration waitingTime) {
        this.waitingTime = waitingTime;
    }
    public final Duration getWaitingTime() {
        return waitingTime;
    }
    public void setPredictedWaitingTime(Duration predictedWaitingTime) {
        this.predictedWaitingTime = predictedWaitingTime;
    }
    public final Duration getPredictedWaitingTime() {
        return predictedWaitingTime;
    }
    public void setPendingTime(Duration pendingTime) {
        // A null argument keeps the previous value, which starts at zero seconds.
        if (pendingTime != null) {
            this.pendingTime = pendingTime;
        }
    }
    public final Duration getPendingTime() {
        return pendingTime;
    }

    /**
     * Returns the map's live key view in insertion order, not a copy.
     */
    public final Set<OccupancyConflict> getConflicts() {
        return conflictMap.keySet();
    }

    @Override
    public String toString() {
        return "WaitingTimeInformaiton [train=" + train + ", resource=" + resource + ", waitingTime=" + waitingTime
                + "]";
    }

    /**
     * conflictMap stores the conflict object as key and corresponding overlap time with
     * this train as value.
     */
    private LinkedHashMap<OccupancyConflict, Duration> conflictMap = new LinkedHashMap<OccupancyConflict, Duration>();

    private AbstractTrainSimulator train;
    private IInfrastructureResource resource;

    private Length distanceToResource;

    /**
     * Both stay null until the predictor sets them when the wait ends.
     */
    private Duration waitingTime;
    private Duration predictedWaitingTime;

    private Duration pendingTime = Duration.fromTotalSecond(0.0);

}
