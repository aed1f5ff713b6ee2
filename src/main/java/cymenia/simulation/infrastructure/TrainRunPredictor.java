package cymenia.simulation.infrastructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cymenia.dispatching.decentralization.OccupancyConflictState;
import cymenia.dispatching.decentralization.TrainAttribute;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.simulation.runingdynamics.Course;
import cymenia.simulation.runingdynamics.IRunningDynamicCalculator;
import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.simulation.runingdynamics.Utilities;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

/** Predictor of train running time and encounter of occupance conflicts on 
 * involved resources
 *
 */
public class TrainRunPredictor {

    /** Update the available blocking time of each segment for each involved train,
     * according the distance to go and current dynamics */
    public void updateBlockingTimeStairway(AbstractTrainSimulator train, Time time) {
        // Status 0 is a waiting train, predicted from the trip section start at zero speed at the
        // given time. Otherwise prediction starts from the current dynamics.
        TrainDynamics currentStatus = train.getTrain().getStatus() == 0 ? 
                new TrainDynamics(time, train.getTripSection().getStartHeadPosition(), 
                        Velocity.fromKilometerPerHour(0)) : 
                        train.getRunningDynamics();
                // The course covers the rest path ahead of the head and targets the operation
                // point after the last one reached, with the current delay.
                Course course = getCalculator(train).buildCourse(currentStatus, 
                        getRestPath(train).getPartialPath(currentStatus.getHeadPosition()), 
                        train.getArrivedOPIndex() + 1,
                        train.getDelay());

                // if the train is waiting at a station, then set the distance to grant resource for this
                // time
                if (train.getTrain().getStatus() == 0) {
                    // Granting distances are recorded only while the train waits.
                    train.setDistanceForGrantingResources(course);
                }


                // update the course map
                courseMap.put(train, course);

                // update the list of predicted blocking time for the train and the first involved waiting 
                // operation
                List<PartialRouteResource> stairwayOfBlockingTime = buildBlockingTimeStairway(train, courseMap.get(train));
                // Replaces this train's earlier stairway. The conflict search reads the stairways
                // of both trains, so every running train must be updated before searching.
                predictedBlockingTime.put(train, stairwayOfBlockingTime);
    }

    /**
     * Finds at most one conflict per other running train within 30 minutes of time. The result
     * replaces the states stored for this train, and other trains' later searches use them to
     * bound their scan.
     */
    public List<OccupancyConflictState> findMutualImmediateOccupancyConflictStates(AbstractTrainSimulator train, 
            Set<AbstractTrainSimulator> activeTrainSet,
            Time time) {
        List<OccupancyConflictState> trainStates = new ArrayList<>();
        // get predicted blocking time of train's resources
        List<PartialRouteResource> thisTrainBTS = predictedBlockingTime.get(train);

        // get number of conflict trains
        int num = getNumberOfConflictTrains(train, activeTrainSet, time);
        // This train's count is recomputed on every call. Counts of other trains are cached at
        // their first use.
        numOfConflictMap.put(train, num);

        // Only running trains (status 1) other than this one are paired.
        for(AbstractTrainSimulator otherTrain: activeTrainSet) {
            if (otherTrain.equals(train)) {
                continue;
            }
            // only consider running trains here
            if (otherTrain.getTrain().getStatus() != 1) {
                continue;
            }

            // Set once a conflict or a search limit is hit, which ends the search for this pair.
            boolean searchForOtherTrain = false;
            // indicate the stop time of resource occupation for other trains. Trains behind 
            // this is not considerable
            Time otherTrainBoundsNextTrain = null;
            List<OccupancyConflictState> previousStates = conflictStateMap.get(otherTrain);
            if (previousStates != null && previousStates.size() > 0) {
                // States stored for otherTrain always include it as a party, so getAttribute finds
                // it. Its resources granted after that occupation are skipped.
                otherTrainBoundsNextTrain = previousStates.get(0).getAttribute(otherTrain).getTimeToOccupy();
            }
            // get predicted blocking time of other train's resources
            List<PartialRouteResource> otherTrainBTS = predictedBlockingTime.get(otherTrain);
            // Breaking on the time limit relies on the stairway being in travel order, with later
            // entries granted no earlier.
            for(PartialRouteResource resourceTrain: thisTrainBTS) {
                // for resource occupied later than the maximum period, stop searching
                if (resourceTrain.getGrantTime().getDifference(time).compareTo(MAXPERIOD) > 0) {
                    searchForOtherTrain = true;
                    break;
                }
                for(PartialRouteResource resourceOtherTrain: otherTrainBTS) {
                    // for resource occupied later than the maximum period, stop searching
                    if (resourceOtherTrain.getGrantTime().getDifference(time).compareTo(MAXPERIOD) > 0) {
                        // This limit ends the whole pair, not only the inner loop, because the
                        // flag also breaks the outer loop.
                        searchForOtherTrain = true;
                        break;
                    }
                    // of the resource is occupied after other train leaves, then stop 
                    // searching other train, and turn to search for next train
                    if (otherTrainBoundsNextTrain != null &&
                            resourceOtherTrain.getGrantTime().compareTo(otherTrainBoundsNextTrain) > 0) {
                        searchForOtherTrain = true;
                        break;
                    }
                    // call method for partial resource conflict find
                    Duration conflictTime = resourceTrain.getOverlapTime(resourceOtherTrain, null);

                    if (conflictTime == null) {
                        // there is no conflict between the two resources
                        continue;
                    }

                    OverlapType overlapType = determineOverlapType(resourceTrain, resourceOtherTrain);

                    if (overlapType.equals(OverlapType.NONE)) {
                        // there is no conflict between the two partial routes
                        continue;
                    }
                    // trainIsOccupyingFirst is true if train occupy segment before
                    boolean trainIsOccupyingFirst = resourceOtherTrain.getGrantTime().compareTo(resourceTrain.getGrantTime()) > 0;
                    // For crossing or exiting overlaps only this partial route's release matters.
                    // Otherwise the train is held until the last partial route of its route is
                    // released.
                    TrainAttribute attributeTrain = TrainAttribute.getInstance(train, 
                            resourceTrain.getGrantTime(), 
                            getReleaseTime(resourceTrain,
                                    overlapType.equals(OverlapType.CROSSING) || overlapType.equals(OverlapType.EXITING), 
                                    thisTrainBTS));

                    // Set number of conflict trains to this selected agent
                    attributeTrain.setNumberOfConflictTrains(numOfConflictMap.get(train).intValue());

                    TrainAttribute attributeOtherTrain = TrainAttribute.getInstance(otherTrain, 
                            resourceOtherTrain.getGrantTime(), 
                            getReleaseTime(resourceOtherTrain,
                                    overlapType.equals(OverlapType.CROSSING) || overlapType.equals(OverlapType.EXITING), 
                                    otherTrainBTS));

                    // Set number of conflict trains to the other agent
                    attributeOtherTrain.setNumberOfConflictTrains(numOfConflictMap.computeIfAbsent(otherTrain,
                            t -> getNumberOfConflictTrains(t, activeTrainSet, time)).intValue());

                    // Attributes are ordered by grant time. Equal grant times count as the other
                    // train occupying first.
                    OccupancyConflictState trainState = OccupancyConflictState.createOccupancyConflictState(
                            overlapType,
                            (trainIsOccupyingFirst ? attributeTrain : attributeOtherTrain),
                                    (trainIsOccupyingFirst ? attributeOtherTrain : attributeTrain));
                    trainStates.add(trainState);
                    searchForOtherTrain = true;
                    // break to search for another other train
                    break;
                }
                if (searchForOtherTrain) {
                    break;
                }
            }
        }

        // update state map
        conflictStateMap.put(train, trainStates);

        return trainStates;
    }

    /** Get previous overlap state of two resources. If it is not found in the map, 
     * calculate overlap type, update the map, and return it */
    private OverlapType determineOverlapType(PartialRouteResource resourceTrain, PartialRouteResource resourceOtherTrain) {
        // if overlap state exists, get the current state
        Map<PartialRoute, OverlapType> thisPartialRoutesOverlapTypes = overlapTypeMap.get(resourceTrain.getPartialRoute());
        if (thisPartialRoutesOverlapTypes == null) {
            thisPartialRoutesOverlapTypes = new HashMap<PartialRoute, OverlapType>();
            overlapTypeMap.put(resourceTrain.getPartialRoute(), thisPartialRoutesOverlapTypes);
        }
        OverlapType overlapType = thisPartialRoutesOverlapTypes.get(resourceOtherTrain.getPartialRoute());
        // if overlap state does not exist, calculate the state and store it in map
        if (overlapType == null) {
            // Computed once per pair of partial routes, then reused in both directions.
            overlapType = resourceTrain.getOverlapType(resourceOtherTrain);
            thisPartialRoutesOverlapTypes.put(resourceOtherTrain.getPartialRoute(), overlapType);
        }
        // update map reversely. One overlap state is involved twice for every agent
        thisPartialRoutesOverlapTypes = overlapTypeMap.get(resourceOtherTrain.getPartialRoute());
        if (thisPartialRoutesOverlapTypes == null) {
            thisPartialRoutesOverlapTypes = new HashMap<PartialRoute, OverlapType>();
            overlapTypeMap.put(resourceOtherTrain.getPartialRoute(), thisPartialRoutesOverlapTypes);
        }
        // The same type is stored for the reverse pair, so a lookup from the other train's side
        // skips the computation.
        thisPartialRoutesOverlapTypes.put(resourceTrain.getPartialRoute(), overlapType);
        return overlapType;
    }
    /**
     * Otherwise takes the release of the route's last partial route from the stairway, if it is
     * not earlier. Without such an entry, the own release is kept.
     */
    private Time getReleaseTime(PartialRouteResource partialRouteResource, boolean isOnlyConflictOnPartialRoute, List<PartialRouteResource> resources) {
        Time releaseTime = partialRouteResource.getReleaseTime();
        // if it is only conflict on partial route occupation, just return releasing time, since only the 
        // releasing time of this overlap resource is interesting
        if (isOnlyConflictOnPartialRoute) {
            return releaseTime;
        } else {
            // if any kinds of overlap on other partial route, then get releasing time at the end of
            // route
            List<PartialRoute> partialRoutes = partialRouteResource.getPartialRoute().getRoute().getPartialRoutes();
            PartialRoute lastPartialRoute = partialRoutes.get(partialRoutes.size() - 1);
            for(PartialRouteResource resource : resources) {
                // source resource could be overwritten
                if (resource.getPartialRoute().equals(lastPartialRoute)) {
                    if (resource.getReleaseTime().compareTo(releaseTime) >= 0) {
                        releaseTime = resource.getReleaseTime();
                        break;
                    }
                }
            }
        }
        return releaseTime;
    }

    /** Get the number of conflict trains with the given one */
    private int getNumberOfConflictTrains(AbstractTrainSimulator train, Set<AbstractTrainSimulator> activeTrainSet,
            Time time) {
        // Counts each other active train once if it shares at least one involved station. Example:
        // stations {A, B} against others {B, C} and {D} give 1.
        int num = 0;
        // get involved stations of the train
        LinkedHashSet<Station> trainStationSet = train.getInvolvedStations();
        // calculate the number of trains with the same involved stations
        for(AbstractTrainSimulator otherTrain : activeTrainSet) {
            if (otherTrain.equals(train)) {
                continue;
            }
            LinkedHashSet<Station> stationSet = otherTrain.getInvolvedStations();
            for(Station station : trainStationSet) {
                if (stationSet.contains(station) ) {
                    num++;
                    break;
                }
            }
        }
        return num;
    }

    /** Returns a calculator for calculating dynamics for the train on the trip section */
    private IRunningDynamicCalculator getCalculator(AbstractTrainSimulator train) {
        return Utilities.getCalculator(train.getTrainDefinition(), train.getTripSection());
    }

    /** Returns the rest path that the train will travel based on the location of running resources */
    private LinkPath getRestPath(AbstractTrainSimulator train) {
        // Occupied resources come before required ones, so the path runs in travel order from the
        // head.
        LinkPath restLinkPath = LinkPath.create();
        for(IInfrastructureResource resource : train.getOccupiedResources()) {
            restLinkPath.append(resource.getPath());
        }
        for(IInfrastructureResource resource : train.getMaximumRequiredResources()) {
            restLinkPath.append(resource.getPath());
        }
        return restLinkPath;
    }

    /** Return the time to be occupied and released on a route      */
    private List<PartialRouteResource> buildBlockingTimeStairway(AbstractTrainSimulator trainSimulator, Course course) {
        TrainDynamics currentStatus = course.getInitialStatus();
        List<PartialRouteResource> list = new ArrayList<>();
        double distanceToInitialOperation = 0;
        boolean isContainDynamic = false;
        // get rail traffic from the currentposition to the first operation
        Length trainLength = trainSimulator.getTrainDefinition().getLength();
        Length totalLength = course.getLength();
        // Routes behind the one holding the head are skipped. That route counts only its part
        // ahead of the head, and later ones count their full length.
        for (IInfrastructureResource resource : trainSimulator.getOccupiedResources()) {
            PartialRoute partialRoute = ((PartialRouteResource) resource).getPartialRoute();
            // first partial route of the rest rail traffic
            if (partialRoute.getPath().include(currentStatus.getHeadPosition())) {
                distanceToInitialOperation = partialRoute.getPath().getPartialPath(currentStatus.getHeadPosition()).getLength().getMeter();
                isContainDynamic = true;
            } else {
                if (isContainDynamic) {
                    distanceToInitialOperation += partialRoute.getPath().getLength().getMeter();
                }
            }
            if (isContainDynamic) {
                // Release is when the tail clears: head distance plus train length, capped at the
                // course length. Example: 200 m plus 400 m in a 500 m course gives 500 m.
                Length distance = distanceToInitialOperation + trainLength.getMeter() > totalLength.getMeter() ? totalLength : Length.fromMeter(distanceToInitialOperation + trainLength.getMeter());
                Time releaseTime = course.getDynamics(distance).getTime();
                // Resources already occupied are granted at the current status time.
                PartialRouteResource resriction = PartialRouteResource.create(partialRoute, currentStatus.getTime(), releaseTime) ;
                list.add(resriction);
            }
        }

        // grant train head resources when train does not depart and save the time
        List<IInfrastructureResource> involvedResources = new ArrayList<>();
        involvedResources.addAll(trainSimulator.getOccupiedResources());
        for (List<IInfrastructureResource> resources : trainSimulator.getMaximumRequiredResourcesInPartialReleasing()) {
            // All resources of one partial releasing group share one grant time, taken from the
            // distance reached before the group.
            Time grantTime = getGrantTime (resources, trainSimulator, course, distanceToInitialOperation);
            for(IInfrastructureResource resource : resources) {
                PartialRoute partialRoute = ((PartialRouteResource) resource).getPartialRoute();
                // With nothing counted yet, the first required route counts only its part ahead of
                // the head.
                if (distanceToInitialOperation == 0) {
                    distanceToInitialOperation += partialRoute.getPath().getPartialPath(currentStatus.getHeadPosition()).getLength().getMeter();

                } else {
                    distanceToInitialOperation += partialRoute.getPath().getLength().getMeter();
                }

                Length distance = distanceToInitialOperation + trainLength.getMeter() > totalLength.getMeter() ? totalLength : Length.fromMeter(distanceToInitialOperation + trainLength.getMeter());
                Time releaseTime = course.getDynamics(distance).getTime();

                PartialRouteResource resriction = PartialRouteResource.create(partialRoute, grantTime, releaseTime) ;
                list.add(resriction);
            }
            involvedResources.addAll(resources);
        }
        return list;
    }

    /** Return grant time of a set of resources of an operation */
    private Time getGrantTime(List<IInfrastructureResource> resources, AbstractTrainSimulator trainSimulator, Course course, double headPosition) {
        Length requiredLength = trainSimulator.getDistanceForGrantingResources(resources);
        // Grant happens when the head is the granting distance short of the group start. Example:
        // a group at 1500 m with a 1000 m granting distance uses the course time at 500 m. The
        // value goes negative when the group is nearer than that distance.
        double length = headPosition - requiredLength.getMeter();
        TrainDynamics dynamics = course.getDynamics(Length.fromMeter(length));
        return dynamics.getTime();
    }

    /** Predicted running status */
    private Map<AbstractTrainSimulator, Course> courseMap = new HashMap<>();

    /** Train resource occupation time stairway */
    private Map<AbstractTrainSimulator, List<PartialRouteResource>> predictedBlockingTime = new HashMap<>();

    /** Occupancy conflict type of overlapping of each pair of partial routes */
    private Map<PartialRoute, Map<PartialRoute, OverlapType>> overlapTypeMap = new HashMap<>();

    /** Number of conflict trains involved for every agent */
    private Map<AbstractTrainSimulator, Integer> numOfConflictMap = new HashMap<>();

    /** Occupancy conflict states that involve the given agent */
    private Map<AbstractTrainSimulator, List<OccupancyConflictState>> conflictStateMap = new HashMap<>();

    /** Definition of maximum acceptable unoccupand time interval between two involved region, if exceeding
     * this time, just ignore the train encounter*/
    private Duration MAXPERIOD = Duration.fromTotalSecond(30 * 60);
}
