/*
 * Collects dispatching actions and train pending (hindrance) records in memory, then writes
 * per-action label rows to CSV loggers. logAction snapshots each action's state id, time,
 * concerned train and a random slot number for every train occupying the network at that state.
 * logPendingNodes accumulates pendings, and the output methods, called afterwards, group them by
 * train and derive either a 0/1 influence flag or a summed pending time per slot. Both recording
 * and output are skipped when isLogger is false.
 */
package cymenia.dispatching;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import cymenia.dispatching.actions.Action;
import cymenia.dispatching.conflict.PendingNode;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;
import cymenia.util.LoggerUtility;

public class DispatchingLogger {
  private Logger LOGGER_STATE;
  private Logger LOGGER_LABEL;
  /**
   * Minimum number of slot columns per row; slot indices range over 0 to max(MAX_TRAINNUM, train
   * count) minus one.
   */
  private int MAX_TRAINNUM = 40;
  private String prefix;

  private boolean isLogger = true;

  class SimpleAction {
    private int stateId;
    private Time time;
    private AbstractTrainSimulator concernedTrain;
    /**
     * Each occupying train mapped to its distinct shuffled slot, which fixes its column in the
     * output rows.
     */
    private HashMap<AbstractTrainSimulator, Integer> trainMap;

    SimpleAction(int id, Time time, AbstractTrainSimulator concernedTrain,
        HashMap<AbstractTrainSimulator, Integer> trainMap) {
      this.stateId = id;
      this.time = time;
      this.concernedTrain = concernedTrain;
      this.trainMap = trainMap;
    }

    public final int getStateId() {
      return stateId;
    }

    public final Time getTime() {
      return time;
    }

    public final AbstractTrainSimulator getConcernedTrain() {
      return concernedTrain;
    }

    public HashMap<AbstractTrainSimulator, Integer> getTrainMap() {
      return trainMap;
    }

  }

  public static DispatchingLogger getInstance() {
    return new DispatchingLogger();
  }

  protected DispatchingLogger() {
    // Today's date in yyyyMMdd form becomes part of the log file names, so outputs from the same
    // day share a file name.
    DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    Calendar cal = Calendar.getInstance();
    prefix = dateFormat.format(cal.getTime());
	}

  public void logAction(Action action) {
    if (!isLogger)
      return;

    if (action != null) {
      // Slots are assigned only to trains present in the state's current occupancies.
      HashMap<AbstractTrainSimulator, Integer> trainMap =
          getRandomMap(action.getState().getCurrentTrainOccupancies().keySet());
      SimpleAction simpleAction = new SimpleAction(action.getState().getId(),
          action.getState().getTime(), action.getConcernedTrain(), trainMap);
      simpleActions.add(simpleAction);
    }
  }

  private HashMap<AbstractTrainSimulator, Integer> getRandomMap(Set<AbstractTrainSimulator> set) {
    HashMap<AbstractTrainSimulator, Integer> trainMap =
        new HashMap<AbstractTrainSimulator, Integer>();
    List<Integer> indices = new ArrayList<Integer>();
    // Builds indices 0 to max(40, n) minus one and shuffles them; the n trains take the first n,
    // so slots are distinct and in range. With 3 trains, each gets a different value among 0 to
    // 39.
    for (int i = 0; i < Math.max(MAX_TRAINNUM, set.size()); i++)
      indices.add(i);
    Collections.shuffle(indices);

    int count = 0;
    for (AbstractTrainSimulator train : set) {
      trainMap.put(train, indices.get(count));
      count++;
    }

    return trainMap;
  }

  public void logPendingNodes(AbstractTrainSimulator train, List<PendingNode> pendingNodes) {
    if (!isLogger)
      return;

    // Pendings are appended as given; duplicates across calls are kept.
    pendings.addAll(pendingNodes);
  }

  public List<PendingNode> getPendings() {
    return pendings;
  }

  public void outputLabelsForInfluencedTrains() {
    if (!isLogger)
      return;

    // Logger is fetched at output time using the date prefix.
    LOGGER_LABEL =
        LoggerUtility.getLogger("DISP_LABEL_" + prefix + ".csv", true);

    HashMap<AbstractTrainSimulator, List<PendingNode>> pendingMap = getPendingMap();

    for (SimpleAction simpleAction : simpleActions) {
      StringBuffer sb = new StringBuffer();
      sb.append(simpleAction.getStateId());
      sb.append(";");

      // Array length matches the slot range built in getRandomMap, so every mapped index fits.
      boolean[] labels = new boolean[Math.max(MAX_TRAINNUM, simpleAction.getTrainMap().size())];
      HashSet<AbstractTrainSimulator> influencedTrains = getInfluencedTrains(pendingMap, simpleAction);
      for (AbstractTrainSimulator train : influencedTrains)
        labels[simpleAction.getTrainMap().get(train)] = true;

      // Row layout: state id; train count; influenced count; then one 0 or 1 per slot column.
      sb.append(simpleAction.getTrainMap().size());
      sb.append(";");
      sb.append(influencedTrains.size());
      sb.append(";");
      for (boolean label : labels)
        sb.append(label ? "1;" : "0;");

      LOGGER_LABEL.info(sb.toString());
    }
  }

  public void outputLabelsForPendingTime() {

    if (!isLogger)
      return;

    // This file name lacks the underscore used in outputLabelsForInfluencedTrains, so the two
    // outputs go to separate files.
    LOGGER_LABEL =
        LoggerUtility.getLogger("DISP_LABEL" + prefix + ".csv", true);

    HashMap<AbstractTrainSimulator, List<PendingNode>> pendingMap = getPendingMap();

    for (SimpleAction simpleAction : simpleActions) {

      // States with zero or one occupying train produce no row.
      if (simpleAction.getTrainMap().size() <= 1)
        continue;

      StringBuffer sb = new StringBuffer();
      sb.append(simpleAction.getStateId());
      sb.append(";");

      AbstractTrainSimulator[] trainArray = new AbstractTrainSimulator[Math.max(MAX_TRAINNUM, simpleAction.getTrainMap().size())];

      for (Map.Entry<AbstractTrainSimulator, Integer> entry : simpleAction.getTrainMap().entrySet()) {
        // Inverts the slot map so column i holds the train with slot i; unfilled slots stay null
        // and report 0.
        trainArray[entry.getValue()] = entry.getKey();
      }

      sb.append(simpleAction.getTrainMap().size());
      sb.append(";");
      // The train count is written twice, giving the same column layout as the influence rows.
      sb.append(simpleAction.getTrainMap().size());
      sb.append(";");

      for (int i = 0; i < trainArray.length; i++) {
        double pendingTime = 0;

        if (trainArray[i] != null) {
          List<PendingNode> pendingList = pendingMap.get(trainArray[i]);
          if (pendingList != null) {
            for (PendingNode node : pendingList) {
              // The grouped lists also hold nodes where this train was the hindering one; only
              // those where it was hindered count.
              if (node.getHinderedTrain().equals(trainArray[i])) {
                // Only pendings starting strictly after the action time are summed; two such nodes
                // of 30 s and 45 s give 75.0.
                if (node.getStartTime().compareTo(simpleAction.getTime()) > 0)
                  pendingTime += node.getDuration().getTotalSeconds();
              }
            }
          }
        }

        sb.append(pendingTime);
        sb.append(";");
      }

      LOGGER_LABEL.info(sb.toString());
    }

  }

  /**
   * Indexes every pending under both its hindered and its hindering train, so each node appears in
   * two lists, or twice in one list when both trains are the same.
   */
  private HashMap<AbstractTrainSimulator, List<PendingNode>> getPendingMap() {
    HashMap<AbstractTrainSimulator, List<PendingNode>> pendingMap =
        new HashMap<AbstractTrainSimulator, List<PendingNode>>();
    for (PendingNode node : pendings) {
      List<PendingNode> pendingList = pendingMap.get(node.getHinderedTrain());
      if (pendingList == null) {
        pendingList = new ArrayList<PendingNode>();
        pendingMap.put(node.getHinderedTrain(), pendingList);
      }

      pendingList.add(node);

      pendingList = pendingMap.get(node.getHinderingTrain());
      if (pendingList == null) {
        pendingList = new ArrayList<PendingNode>();
        pendingMap.put(node.getHinderingTrain(), pendingList);
      }

      pendingList.add(node);
    }
    return pendingMap;
  }

  // grows the set of trains linked to the concerned train by later pendings until it stops changing
  private HashSet<AbstractTrainSimulator> getInfluencedTrains(HashMap<AbstractTrainSimulator, List<PendingNode>> pendingMap, SimpleAction simpleAction) {

    HashSet<AbstractTrainSimulator> influencedTrains = new HashSet<AbstractTrainSimulator>();
    influencedTrains.add(simpleAction.getConcernedTrain());
    // Starting from 0 while the set already holds one train guarantees at least one pass.
    int lastSize = 0;

    while (lastSize != influencedTrains.size()) {
      lastSize = influencedTrains.size();

      for (Map.Entry<AbstractTrainSimulator, List<PendingNode>> entry : pendingMap.entrySet()) {
        for (PendingNode node : entry.getValue()) {
          // A link counts only when both trains were occupying the network at the action's state.
          if (simpleAction.getTrainMap().containsKey(node.getHinderedTrain())
              && simpleAction.getTrainMap().containsKey(node.getHinderingTrain())) {
            if (node.getStartTime().compareTo(simpleAction.getTime()) > 0) {
              // Links are followed in both directions. Example: concerned train A, later pendings
              // A hinders B and C hinders B; a pass adds B, then C once B is present, and the loop
              // ends after a pass that adds nothing.
              if (influencedTrains.contains(node.getHinderingTrain())
                  && !influencedTrains.contains(node.getHinderedTrain()))
                influencedTrains.add(node.getHinderedTrain());
              if (!influencedTrains.contains(node.getHinderingTrain())
                  && influencedTrains.contains(node.getHinderedTrain()))
                influencedTrains.add(node.getHinderingTrain());
            }
          }
        }
      }
    }

    return influencedTrains;
  }

  /**
   * Both lists grow with each call and are not cleared by any method here, so repeated output
   * calls reprocess everything recorded so far.
   */
  private List<SimpleAction> simpleActions = new ArrayList<SimpleAction>();
  private List<PendingNode> pendings = new ArrayList<PendingNode>();
}
