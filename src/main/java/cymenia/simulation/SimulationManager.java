/*
 * Runs a discrete-event simulation of timetabled train trips over the infrastructure. Each run
 * builds one infrastructure simulator and one train simulator per usable trip, and registers them
 * as event listeners. It schedules a start event for each train. It then repeatedly advances the
 * shared clock to the earliest pending event time and delivers the due events. Events raised
 * through the IEventManager methods go to their target simulator and also to every registered
 * external listener. `status`, `time` and the listener sets are shared between the run loop and
 * the callers of `stop`, `getStatus` and the coordinate queries.
 */
package cymenia.simulation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cymenia.dispatching.FCFSDispatchingSystem;
import cymenia.dispatching.IDispatching;
import cymenia.dispatching.conflict.Conflict;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.rollingstock.service.IRollingStockServiceUtility;
import cymenia.simulation.disturbances.DisturbanceDefinition;
import cymenia.simulation.disturbances.DisturbanceGenerator;
import cymenia.simulation.events.EventListener;
import cymenia.simulation.events.IEventManager;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.events.totrain.AbstractEventToTrain;
import cymenia.simulation.events.totrain.TrainStartEvent;
import cymenia.simulation.infrastructure.InfrastructureSimulator;
import cymenia.simulation.prediction.TrainRunPredictor;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.simulation.train.TrainSimulator;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripSection;
import cymenia.timetable.service.ITimetableServiceUtility;
import cymenia.units.Coordinate;
import cymenia.units.Time;

public class SimulationManager implements IEventManager, Runnable {

  /**
   * Status codes held in `status`: a run moves from INACTIVE to RUNNING to TERMINATED, and `reset`
   * returns it to INACTIVE.
   */
  public static int INACTIVE = 0;
  public static int RUNNING = 1;
  public static int TERMINATED = 2;

  private IInfrastructureServiceUtility ifServiceUtility;
  private IRollingStockServiceUtility rsServiceUtility;
  private ITimetableServiceUtility ttServiceUtility;
  private Time time;
  private InfrastructureSimulator infrastructureSimulator;

  public static SimulationManager getInstance(IInfrastructureServiceUtility ifServiceUtility,
      IRollingStockServiceUtility rsServiceUtility, ITimetableServiceUtility ttServiceUtility) {
    return getInstance(ifServiceUtility, rsServiceUtility, ttServiceUtility, null);
  }

  public static SimulationManager getInstance(IInfrastructureServiceUtility ifServiceUtility,
      IRollingStockServiceUtility rsServiceUtility, ITimetableServiceUtility ttServiceUtility,
      DisturbanceDefinition[] distrubanceDefinitions) {
    return new SimulationManager(ifServiceUtility, rsServiceUtility,
        ttServiceUtility, distrubanceDefinitions);
  }

  /**
   * Instances come only from `getInstance`. The disturbance definitions may be null, in which case
   * no disturbances are generated.
   */
  private SimulationManager(IInfrastructureServiceUtility ifServiceUtility,
      IRollingStockServiceUtility rsServiceUtility, ITimetableServiceUtility ttServiceUtility,
      DisturbanceDefinition[] distrubanceDefinitions) {
    super();
    this.ifServiceUtility = ifServiceUtility;
    this.rsServiceUtility = rsServiceUtility;
    this.ttServiceUtility = ttServiceUtility;
    this.distrubanceDefinitions = distrubanceDefinitions;
  }

  public void setDispatchingSystem(IDispatching dispatchingSystem) {
    this.dispatching = dispatchingSystem;
  }

  public IDispatching getDispatchingSystem() {
    return this.dispatching;
  }

  /**
   * Returns a read-only live view, so later `reset` or init calls are visible through it.
   */
  public Collection<EventListener> getListeners() {
    return Collections.unmodifiableCollection(this.eventListeners);
  }

  public int getStatus() {
    return this.status;
  }

  @Override
  public void run() {
    // `time` stays null during initialisation, so start events raised while the simulators are
    // built do not depend on a clock value.
    this.status = SimulationManager.INACTIVE;
    this.time = null;

    // init all Simulators
    this.initAllSimulators();
    this.time = Time.getInstance(0, 0, 0);
    status = SimulationManager.RUNNING;

    // Each pass either jumps the clock to the next event time or, when no events remain, gives the
    // infrastructure a chance to grant pending requests. A true result keeps the loop going at the
    // unchanged time so the next pass picks up any newly scheduled events.
    while (status == SimulationManager.RUNNING) {
      // `stop` only sets this flag, so a forced stop takes effect at the start of the next pass,
      // after the current batch of events is done.
      if (this.isForceStop) {
        this.isForceStop = false;
        this.reset();
        break;
      }
      Time nextTime = this.processNextScheduledEvents(this.time);
      if (nextTime == null) {
        // no more scheduled events: analyse deadlocks and process pending requests
        this.analyseDeadlocks();
        if (!infrastructureSimulator.processPendingRequest(this.time)) {
          status = SimulationManager.TERMINATED;
        }
      } else {
        this.time = nextTime;
      }
    }
  }

  /**
   * A running simulation is stopped via the flag that the loop checks. A finished one is reset at
   * once. An INACTIVE manager is left as is.
   */
  public void stop() {
    if (this.getStatus() == SimulationManager.RUNNING) {
      this.isForceStop = true;
    }
    if (this.getStatus() == SimulationManager.TERMINATED) {
      this.reset();
    }
  }

  /**
   * `externalListeners` and the dispatching system survive a reset, so they carry over into the
   * next `run`.
   */
  private void reset() {
    status = SimulationManager.INACTIVE;
    time = null;
    eventListeners.clear();
    infrastructureSimulator = null;
  }

  public Map<Conflict, List<Conflict>> analyseDeadlocks() {
    return infrastructureSimulator.getDeadlockLoops();
  }

  /**
   * Simulates a single trip alone and synchronously. The loop ends when
   * `processNextScheduledEvents` returns null, that is, when no listener has a pending event.
   * Pending infrastructure requests are not retried as in `run`.
   */
  public void run_individual(Trip trip) {
    this.time = Time.getInstance(0, 0, 0);
    eventListeners.clear();

    infrastructureSimulator = new InfrastructureSimulator(this);
    eventListeners.add(infrastructureSimulator);

    AbstractTrainSimulator ts = this.initIndividualTrainSimulator(trip);
    if (ts != null) {
      this.raiseEventToTrain(TrainStartEvent.create(ts.getTripSection().getStartTime(), ts));
    }

    while (this.time != null) {
      this.time = processNextScheduledEvents(this.time);
    }

    this.status = SimulationManager.TERMINATED;

  }

  public Time getTime() {
    return this.time;
  }

  @Override
  public void raiseEventToTrain(AbstractEventToTrain e) {
    // The event goes first to the train it names, then a copy of the scheduling goes to every
    // external listener.
    e.getListener().scheduleEvent(e);
    // raise events to external listeners
    for (EventListener listener : this.externalListeners) {
      listener.scheduleEvent(e);
    }
  }

  @Override
  public void raiseSelfEventToTrain(ScheduledEvent e) {
    // The event's source must be a train simulator, otherwise this cast throws ClassCastException.
    AbstractTrainSimulator ts = (AbstractTrainSimulator) e.getSource();
    ts.scheduleEvent(e);
    // raise events to external listeners
    for (EventListener listener : this.externalListeners) {
      listener.scheduleEvent(e);
    }
  }

  @Override
  public void raiseEventToInfrastructure(ScheduledEvent e) {
    infrastructureSimulator.scheduleEvent(e);
    for (EventListener listener : this.externalListeners) {
      listener.scheduleEvent(e);
    }
  }

  @Override
  public void registerExternalListerner(EventListener listener) {
    this.externalListeners.add(listener);
  }

  public final InfrastructureSimulator getInfrastructureSimulator() {
    return this.infrastructureSimulator;
  }

  /**
   * Filters the registered listeners to train simulators whose train reports status 1.
   */
  public Collection<AbstractTrainSimulator> getActiveTrains() {
    ArrayList<AbstractTrainSimulator> trains = new ArrayList<AbstractTrainSimulator>();
    for (EventListener t : this.eventListeners) {
      if (t instanceof AbstractTrainSimulator) {
        AbstractTrainSimulator ts = (AbstractTrainSimulator) t;
        // status 1: train is journeying
        if (ts.getTrain().getStatus() == 1) {
          trains.add(ts);
        }
      }
    }
    return trains;
  }

  public Map<AbstractTrainSimulator, List<Coordinate>> getTrainCoordinates(Time time) {

    Map<AbstractTrainSimulator, List<Coordinate>> map = new HashMap<AbstractTrainSimulator, List<Coordinate>>();

    // Before a run starts, or after a reset, no positions are reported. Trains whose last
    // coordinates at `time` are null are left out of the map.
    if (this.status == SimulationManager.INACTIVE) {
      return map;
    }

    List<Coordinate> coordinates;
    for (EventListener listener : this.eventListeners) {
      if (listener instanceof AbstractTrainSimulator) {
        AbstractTrainSimulator t = (AbstractTrainSimulator) listener;
        if ((coordinates = t.getLastCoordinates(time)) != null) {
          map.put(t, t.getLastCoordinates(time));
        }
      }
    }
    return map;
  }

  /**
   * Rebuilds every listener from the timetable. The infrastructure simulator is registered first
   * and receives the current dispatching system. Start events are raised only after all train
   * simulators exist and any disturbances are attached.
   */
  private void initAllSimulators() {
    this.eventListeners.clear();

    // create InfrastructureSimulator
    this.infrastructureSimulator = new InfrastructureSimulator(this);
    this.infrastructureSimulator.setDispatchingSystem(this.dispatching);
    this.eventListeners.add(this.infrastructureSimulator);

    // For All Trips, create TrainSimulator
    List<AbstractTrainSimulator> trainSimulators = new ArrayList<AbstractTrainSimulator>();

    List<Trip> trips = ttServiceUtility.getTimetableService().findAllTrips();
    for (Trip trip : trips) {
      // Trips with any of these four numbers get no train simulator.
      if (trip.getNumber().equals("94112")) {
        continue;
      }
      if (trip.getNumber().equals("94114")) {
        continue;
      }
      if (trip.getNumber().equals("24998")) {
        continue;
      }
      if (trip.getNumber().equals("95610")) {
        continue;
      }

      AbstractTrainSimulator ts = this.initIndividualTrainSimulator(trip);
      if (ts != null) {
        trainSimulators.add(ts);
      }
    }

    //disturbance
    if (this.distrubanceDefinitions != null) {
      // The generator receives all trips, including the skipped ones. Only disturbance set 0 is
      // applied. Each simulator gets the map of the trip whose number equals its train's number.
      this.disturbanceGenerator = new DisturbanceGenerator(trips,
          Arrays.asList(this.distrubanceDefinitions), 100);
      this.disturbanceGenerator.buildDisturbances();
      for (Trip trip : trips) {
        for (AbstractTrainSimulator sim : trainSimulators) {
          if (sim.getTrain().getNumber().equals(trip.getNumber())) {
            sim.setDisturbances(this.disturbanceGenerator.getDisturbances(0).getDisturbanceMapByTrip(trip));
          }
        }
      }
    }

    for (AbstractTrainSimulator sim : trainSimulators) {
      this.raiseEventToTrain(TrainStartEvent.create(sim.getTripSection().getStartTime(), sim));
    }

  }

  /**
   * Tries the trip sections in order and returns a simulator for the first section whose path
   * yields at least one route. Later sections are ignored. A train is built for every section
   * tried, even when its routes are empty. Returns null when no section has routes, and then
   * nothing is registered.
   */
  private AbstractTrainSimulator initIndividualTrainSimulator(Trip trip) {
    List<Route> routes = null;

    for (TripSection tripSection : trip.getTripSections()) {
      SimpleTrain train = rsServiceUtility.getRollingStockService()
          .buildSimpleTrain(tripSection.getTrainDefinition(),
              trip.getNumber());
      TripPathManager manager = new TripPathManager(tripSection, ifServiceUtility);
      routes = manager.getRoutes();

      if (routes == null || routes.size() <= 0) {
        continue;
      }

      // create the train simulator for the first section with routes
      TrainSimulator trainSimulator = TrainSimulator
          .getInstance(this, tripSection, train, routes);
      this.eventListeners.add(trainSimulator);

      return trainSimulator;
    }
    return null;
  }

  /**
   * Finds the earliest next-event time among all listening internal and external listeners, then
   * polls and handles the events of every listener tied at that time. For example, next times 10,
   * 7 and 7 give newTime 7: the first 7 replaces 10, and the second joins the list as a tie.
   * Returns null when no listening listener has an event. Tied listeners are handled in HashSet
   * iteration order, which is not defined.
   */
  private Time processNextScheduledEvents(Time currentTime) {
    Time newTime = null;
    List<EventListener> listeners = new ArrayList<EventListener>();

    // The listeners are copied so that handlers may register listeners while this method iterates.
    List<EventListener> checkListeners = new ArrayList<EventListener>();
    checkListeners.addAll(this.eventListeners);
    checkListeners.addAll(this.externalListeners);
    Map<EventListener, List<ScheduledEvent>> listenerEvents = new HashMap<EventListener, List<ScheduledEvent>>();

    Time nextTime;
    for (EventListener listener : checkListeners) {
      if (!listener.isListening()) {
        continue;
      }
      nextTime = listener.getNextEventTime();
      if (nextTime == null) {
        continue;
      }
      if (newTime == null || nextTime.compareTo(newTime) < 0) {
        newTime = nextTime;
        listeners.clear();
        listeners.add(listener);
      } else if (nextTime.compareTo(newTime) == 0) {
        listeners.add(listener);
      }
    }
    if (newTime == null) {
      return newTime;
    }

    for (EventListener listener : listeners) {
      // Only the events due exactly at `newTime` are polled. Each one is handled in list order
      // before the next listener is served.
      List<ScheduledEvent> events = listener.pollEventsByTime(newTime);
      if (events != null) {
        listenerEvents.put(listener, events);
        for (ScheduledEvent e : events) {
          listener.onEvent(e);
        }
      }
    }

    return newTime;
  }

  /**
   * Delivers a fixed list of events to one listener in list order when run.
   */
  class ListenerEventExecutor implements Runnable {

    private EventListener listener;
    private List<ScheduledEvent> events;

    ListenerEventExecutor(EventListener listener, List<ScheduledEvent> events) {
      this.listener = listener;
      this.events = events;
    }

    @Override
    public void run() {
      for (ScheduledEvent e : this.events) {
        listener.onEvent(e);
      }
    }

  }

  private IDispatching dispatching = FCFSDispatchingSystem.getInstance(new TrainRunPredictor());

  private Set<EventListener> eventListeners = new HashSet<EventListener>();
  private Set<EventListener> externalListeners = new HashSet<EventListener>();

  /**
   * Volatile because `run` usually executes on its own thread while other threads call `stop` and
   * `getStatus`. Without it, a stop request or a status change might not be seen.
   */
  private volatile int status = SimulationManager.INACTIVE;
  private volatile boolean isForceStop = false;

  protected DisturbanceGenerator disturbanceGenerator;
  private static int seed = 100;

  private DisturbanceDefinition[] distrubanceDefinitions;

}
