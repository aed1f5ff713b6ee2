/*
 * Predicts how long a train will wait for a resource as a linear function of its distance to the
 * stop and its summed conflict overlap time, and refits that function from observed waits.
 * addConflict opens or extends a pending record per train and resource, but only while the train
 * does not yet occupy the resource. logWaitingTime later closes one record with the measured wait,
 * appends a training sample, refits the weights, stores the prediction and hands the record to the
 * logger. Pending records live in waitingTimeMap and closed ones in hindranceLogList.
 */
package cymenia.simulation.prediction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.conflict.TrainAttribute;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.logs.PredictorLogger;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.util.mlr.matrix.Matrix;
import cymenia.util.mlr.matrix.NoSquareException;
import cymenia.util.mlr.regression.MultiLinear;

/**
 * This class implements the prediction algorithm. Currently adapted to the utilized Multiple Linear Regression Tool.
 *
 */

public class WaitingTimePredictor {

    public WaitingTimePredictor(PredictorLogger logger) {
        // The starting weights make the prediction equal to the overlap time alone until enough
        // samples exist for a fit.
        this.weights = new double[3];
        this.weights[0] = 0;
        this.weights[1] = 0;
        this.weights[2] = 1;
        this.logger =logger;
    }

    public Duration predictWaitingTime(Length distanceToStop, Duration overlapTime) {
        // Intercept plus weighted distance and overlap: weights 2, 0.01 and 0.5 with 400 m and 20
        // s give 2 + 4 + 10 = 16 s.
        return Duration.fromTotalSecond(weights[0] + weights[1] * distanceToStop.getMeter() + weights[2] * overlapTime.getTotalSecond());
    }


    public void addConflict(OccupancyConflict conflict) {
        // Both trains of the conflict are handled the same way, each keyed by its own train and
        // resource.
        RequestEntry entry = new RequestEntry(conflict.getAttributeFirst().getTrainSimulator(), conflict.getAttributeFirst().getResource());

        WaitingTimeInformation waitingTimeInfo = this.waitingTimeMap.get(entry);
        // A train already holding the resource is not waiting for it, so no record is made.
        if (!entry.getTrain().getOccupiedResources().contains(entry.getResource())) {
            if (waitingTimeInfo == null) {
                this.waitingTimeMap.put(entry, new WaitingTimeInformation(entry.getTrain(), conflict));
            } else {
                waitingTimeInfo.addConflict(conflict);
            }
        }

        entry = new RequestEntry(conflict.getAttributeNext().getTrainSimulator(), conflict.getAttributeNext().getResource());

        waitingTimeInfo = this.waitingTimeMap.get(entry);
        if (!entry.getTrain().getOccupiedResources().contains(entry.getResource())) {
            if (waitingTimeInfo == null) {
                this.waitingTimeMap.put(entry, new WaitingTimeInformation(entry.getTrain(), conflict));
            } else {
                waitingTimeInfo.addConflict(conflict);
            }
        }
    }

    /**
     * If the given train has been waiting for the given resource, then the waiting time, associated
     * with predicted waiting time, is created. The values can now be used to optimize the parameters of
     * the prediction algorithm.
     */

    public void logWaitingTime(AbstractTrainSimulator train, List<IInfrastructureResource> resources, Duration waitingTime, Duration pendingTime, Time time) {
        // Only the first resource in the list that has a pending record is handled; the method
        // returns right after it.
        for (IInfrastructureResource resource : resources) {
            RequestEntry entry = new RequestEntry(train, resource);

            WaitingTimeInformation value = waitingTimeMap.get(entry);
            if (value != null) {
                // Each sample is one row of distance in metres and overlap in seconds, with the
                // measured wait in seconds as the target.
                double[] xRow = {value.getDistanceToStop().getMeter(), value.getOverlapTime().getTotalSecond()};
                double[] yRow = {waitingTime.getTotalSecond()};

                // add the data row
                if (this.X == null) {
                    List<double[]> xData = new ArrayList<double[]>();
                    xData.add(xRow);
                    this.X = new Matrix(xData);
                } else {
                    this.X.appendeRow(xRow);
                }

                if (this.Y == null) {
                    List<double[]> yData = new ArrayList<double[]>();
                    yData.add(yRow);
                    this.Y = new Matrix(yData);
                } else {
                    this.Y.appendeRow(yRow);
                }

                // recalculate
                if (this.X.getNrows() > this.X.getNcols()) {
                    updateWeights();
                }

                value.setWaitingTime(waitingTime);
                value.setPendingTime(pendingTime);
                // The prediction uses the weights just refitted, which already include this
                // sample.
                value.setPredictedWaitingTime(predictWaitingTime(value.getDistanceToStop(), value.getOverlapTime()));
                hindranceLogList.add(value);
                logger.log(time, value);

                // Entries are removed under the other train's own resource in each conflict, so a
                // later logWaitingTime for those trains finds nothing.
                for (OccupancyConflict conflict : value.getConflicts()) {
                    TrainAttribute anotherAttr = conflict.getOtherAttribute(entry.getTrain());
                    // remove the entries of the other trains in these conflicts
                    this.waitingTimeMap.remove(new RequestEntry(anotherAttr.getTrainSimulator(), anotherAttr.getResource()));
                }
                this.waitingTimeMap.remove(entry);
                return;
            }
        }
    }

    /**
     * Returns the internal list itself, holding every closed record in logging order.
     */
    public List<WaitingTimeInformation> getWaitingTimeInformationList() {
        return hindranceLogList;
    }

    public boolean hasConflict(AbstractTrainSimulator train, IInfrastructureResource resource) {
        return waitingTimeMap.containsKey(new RequestEntry(train, resource));
    }


    /**
     * recalculates the weights
     */

    private void updateWeights() {
        MultiLinear ml = new MultiLinear(this.X, this.Y);
        try {
            Matrix results = ml.calculate();
            for (int i = 0; i < results.getNrows(); i++) {
                this.weights[i] = results.getValueAt(i, 0);
            }
        } catch (NoSquareException e) {

            // When this exception occurs, the weights keep their previous values.
            e.printStackTrace();
        }
    }


    /**
     * Here all detected conflicts between the observed trains are stored with the key: tain + ressource
     * Is a train waiting for a ressource?
     */
    private Map<RequestEntry, WaitingTimeInformation> waitingTimeMap = new HashMap<RequestEntry, WaitingTimeInformation>();
    private List<WaitingTimeInformation> hindranceLogList = new ArrayList<WaitingTimeInformation>();
    private Matrix X, Y; // matrices for multilinear regression
    private double[] weights; // weights actually calculated

    private PredictorLogger logger;
}
