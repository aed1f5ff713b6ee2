/*
 * Finds the ordered chain of signalling routes a trip section runs through, and splits each route
 * into partial routes at route releasing points. The constructor collects the links and stations
 * the trip's paths touch, and the route filters later check candidate routes against them.
 * getRoutes lists the main signals along the trip in travel order, then extends backwards from the
 * first usable signal until a route covers the trip's start position. It then walks forward from
 * signal to signal until a route covers the end position. If the forward walk runs out of signals,
 * it searches on from the last signal reached.
 */
package cymenia.simulation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.infrastructure.signalling.dto.IMainSignal;
import cymenia.infrastructure.signalling.dto.ISignal;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.infrastructure.signalling.dto.RouteReleasingPoint;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Length;

public class TripPathManager {
    /**
     * Stores every link of every trip element's path and the station of each element's operational
     * point; the route filter in findfittingRoutesWithLinks reads both sets.
     */
    TripPathManager(TripSection tripSection, IInfrastructureServiceUtility infraUtility) {
        this.tripSection = tripSection;
        this.serviceUtility = infraUtility;
        for (TripElement element : this.tripSection.getTripElements()) {
            LinkPath path = element.getPath();
            for (LinkEdge linkEdge : path.getEdges()) {
                linkSet.add(linkEdge.getLink());
            }
            stationSet.add(element.getOperationalPoint().getElement().getStation());
        }
    }

    /**
     * Returns null if the start or end position is missing, if no main signals lie on the trip, or
     * if no route chain reaches the start or the end; otherwise returns the routes in travel order
     * with their partial routes set.
     */
    public List<Route> getRoutes() {
        List<Route> routeSequences = new ArrayList<Route>();

        List<IMainSignal> mainSignals = buildMainSignalList();
        // These flags are fields, so they are reset here to stop an earlier call's result from
        // leaking into this one.
        isStartFound = false;
        isEndFound = false;

        RelativePosition startPosition = findStartPosition();
        RelativePosition endPosition = findEndPosition();
        if (startPosition == null || endPosition == null) {
            return null;
        }
        if (mainSignals.size() == 0) {
            return null;
        }
        int startIndex = 0;
        // The first main signal, in trip order, whose backward chain reaches the start position
        // becomes the anchor; setStartRoute may prepend several routes for it.
        for (int i = 0; i < mainSignals.size(); i++) {
            if (setStartRoute(mainSignals.get(i), routeSequences, startPosition)) {
                startIndex = i;
                isStartFound = true;
                break;
            }
        }
        if (!isStartFound) {
            return null;
        }

        // add main routes
        ISignal lastSignal = mainSignals.get(startIndex);
        int lastIndex = startIndex;
        // The inner loop finds the next later occurrence of lastSignal in the list and moves both
        // i and lastIndex to it. If the signal is not found, i just advances by one. When no route
        // fits, lastSignal is unchanged and the next pass retries it, so the outer counter bounds
        // the attempts.
        for (int i =  startIndex; i < mainSignals.size(); i++) {
            for (int index = lastIndex + 1; index < mainSignals.size(); index++) {
                if (mainSignals.get(index).equals(lastSignal)) {
                    i = index;
                    lastIndex = index;
                    break;
                }
            }
            Collection<Route> signalRoutes = serviceUtility.getSignallingService().findRoutesByStartSignal(lastSignal);
            // lastIndex tells findFittingRoute where to start looking for the nearest following
            // main signal when several routes fit.
            Route signalRoute = findFittingRoute(signalRoutes, mainSignals, lastIndex);
            if (signalRoute != null) {
                // suppose only add one Route here
                if (signalRoute.getPath().include(endPosition)) {
                    routeSequences.add(signalRoute);
                    lastSignal = signalRoute.getEndSignal();
                    isEndFound = true;
                    break;
                } else {
                    routeSequences.add(signalRoute);
                    lastSignal = signalRoute.getEndSignal();
                }
            }
            if (isEndFound) {
                break;
            }
        }

        // This is reached only when the main-signal walk ended without covering the end position;
        // the search then continues from the last end signal, following routes whose end signals
        // need not be trip main signals.
        if (!isEndFound) {
            isEndFound = setEndRoute(lastSignal, routeSequences, endPosition);
        } 
        if (!isEndFound) {
            return null;
        }

        // Partial routes are written into the Route objects themselves, so the returned routes
        // carry them.
        setPartialRoutes(routeSequences);

        return routeSequences;
    }

    /**
     * Walks backwards from the given signal through routes ending at it, prepending each chosen
     * route until one contains the start position. It stops when no route fits or a route is
     * already in the list, which ends cycles. On failure the list is restored from the backup, so
     * a rejected signal leaves nothing behind.
     */
    private boolean setStartRoute(ISignal firstMainSignal, List<Route> routeSequences, RelativePosition startPosition) {
        // This local shadows the field of the same name; the caller sets the field from the return
        // value.
        boolean isStartFound = false;

        List<Route> backUp = new ArrayList<>();
        backUp.addAll(routeSequences);

        Collection<Route> routes = serviceUtility.getSignallingService().findRoutesByEndSignal(firstMainSignal);

        while (!isStartFound) {
            Route route = findFittingStartOrEndRoute(routes, startPosition, true);
            if (route == null || routeSequences.contains(route)) {
                break;
            }
            routeSequences.add(0, route);
            if (route.getPath().include(startPosition)) {
                isStartFound = true;
                break;
            } else {
                routes = serviceUtility.getSignallingService().findRoutesByEndSignal(route.getStartSignal());
            }
        }
        if (!isStartFound) {
            routeSequences.clear();
            routeSequences.addAll(backUp);
            return false;
        }
        return true;
    }

    /**
     * Forward mirror of setStartRoute: appends routes starting at each reached end signal until
     * one contains the end position. It stops on no fit or a repeated route, and restores the list
     * on failure.
     */
    private boolean setEndRoute(ISignal lastSignal, List<Route> routeSequences, RelativePosition endPosition) {
        boolean isEndFound = false;

        List<Route> backUp = new ArrayList<>();
        backUp.addAll(routeSequences);

        Collection<Route> routes = serviceUtility.getSignallingService().findRoutesByStartSignal(lastSignal);
        while (!isEndFound) {
            Route route = findFittingStartOrEndRoute(routes, endPosition, false);
            if (route == null || routeSequences.contains(route)) {
                break;
            }
            routeSequences.add(route);
            if (route.getPath().include(endPosition)) {
                isEndFound = true;
                break;
            } else {
                routes = serviceUtility.getSignallingService().findRoutesByStartSignal(route.getEndSignal());
            }
        }
        if (!isEndFound) {
            routeSequences.clear();
            routeSequences.addAll(backUp);
            return false;
        }
        return true;
    }

    /**
     * Within each edge, main signals on the edge's element are kept only when their position on
     * that link lies between the edge's start and end distances, inclusive. They are then sorted
     * along the link by the element service and appended in trip order. With inclusive bounds, a
     * signal exactly where two consecutive edges of one link meet is listed for both.
     */
    private List<IMainSignal> buildMainSignalList() {
        List<IMainSignal> mainSignals = new ArrayList<IMainSignal>();
        for (TripElement element : tripSection.getTripElements()) {
            LinkPath path = element.getPath();
            for (LinkEdge linkEdge : path.getEdges()) {
                Collection<InfrastructureObject> objects = new ArrayList<InfrastructureObject>();
                for (IMainSignal signal : serviceUtility.getSignallingService().findMainSignalsByElement(linkEdge.getLink().getInfrastructureElement())) {
                    // The cast requires every main signal to be an InfrastructureObject; otherwise
                    // a ClassCastException is thrown.
                    InfrastructureObject obj = (InfrastructureObject) signal;
                    RelativePosition position = obj.getPosition(linkEdge.getLink());
                    if (position != null 
                        && position.getDistance().getMeter() >= linkEdge.getStartPosition().getDistance().getMeter()
                        && position.getDistance().getMeter() <= linkEdge.getEndPosition().getDistance().getMeter()) {
                        objects.add(((InfrastructureObject) signal));
                    }
                }
                objects = serviceUtility.getInfrastructureElementService().sortObjectsByLink(objects, linkEdge.getLink());
                for (InfrastructureObject object : objects) {
                    mainSignals.add((IMainSignal) object);
                }
            }
        }
        return mainSignals;
    }

    /**
     * Uses the first edge of the first trip element whose link belongs to the operational point's
     * element and on which the point has a position. It returns null when there is none and needs
     * at least one trip element.
     */
    private RelativePosition findStartPosition() {
        List<TripElement> course = tripSection.getTripElements();
        InfrastructureObject startObject = course.get(0).getOperationalPoint();
        for (LinkEdge edge : course.get(0).getPath().getEdges()) {
            if (edge.getLink().getInfrastructureElement().equals(startObject.getElement())) {
                RelativePosition position = startObject.getPosition(edge.getLink());
                if (position != null) {
                    return position;
                }
            }
        }
        return null;
    }

    /**
     * Same search as findStartPosition, applied to the last trip element and its operational
     * point.
     */
    private RelativePosition findEndPosition() {
        List<TripElement> course = tripSection.getTripElements();
        InfrastructureObject endObject = course.get(course.size() - 1).getOperationalPoint();
        for (LinkEdge edge : course.get(course.size() - 1).getPath().getEdges()) {
            if (edge.getLink().getInfrastructureElement().equals(endObject.getElement())) {
                RelativePosition position = endObject.getPosition(edge.getLink());
                if (position != null) {
                    return position;
                }
            }
        }
        return null;
    }

    /**
     * A single candidate is returned without any link check. An empty collection yields null
     * through the empty filter result. If several pass the filter, later main signals are scanned
     * in order: with index 5 and candidates ending at the signals at indices 7 and 9, the route
     * ending at index 7 is returned.
     */
    private Route findFittingRoute(Collection<Route> routes, List<IMainSignal> mainSignals, int index) {
        if (routes.size() == 1) {
            return routes.iterator().next();
        }

        List<Route> fittingRoutes = findfittingRoutesWithLinks(routes, null, false);

        if (fittingRoutes.size() == 0) {
            return null;
        } else if (fittingRoutes.size() == 1) {
            return fittingRoutes.get(0);
        } else {
            // prefer the route ending at the nearest following main signal of the trip
            for (int i = index + 1; i < mainSignals.size(); i++) {
                for (Route route : fittingRoutes) {
                    if (route.getEndSignal().equals(mainSignals.get(i))) {
                        return route;
                    }
                }
            }
            return null;
        }
    }

    /**
     * A route fits when each link of its path is a trip link, or the route's path contains the
     * given position, or the link lies in a trip station and at least one of its ports has no
     * neighbour.
     */
    private List<Route> findfittingRoutesWithLinks(Collection<Route> routes, RelativePosition position, boolean isBackward) {
        List<Route> fitRoutes = new ArrayList<Route>();
        for (Route route : routes) {
            boolean isFit = true;

            for (LinkEdge edge: route.getPath().getEdges()) {
                Link link = edge.getLink();
                if (linkSet.contains(link)) {
                    continue;
                }

                // This lets a start or end route pass over links off the trip when it covers the
                // position being sought.
                if (position != null && route.getPath().include(position)) {
                    isFit = true;
                } else if (!stationSet.contains(link.getInfrastructureElement().getStation())) {
                    isFit = false;
                    break;
                } else {
                    if (link.getStartPort().getNeighbour() != null && link.getEndPort().getNeighbour() != null) {
                        isFit = false;
                        break;
                    }
                }
            }

            if (isFit) {
                fitRoutes.add(route);
            }
        }

        return fitRoutes;
    }

    /**
     * A single candidate is returned unchecked. Exactly one fitting route is returned directly.
     * Among several, the first whose chain of adjacent routes reaches the position is chosen;
     * otherwise the result is null.
     */
    private Route findFittingStartOrEndRoute(Collection<Route> routes, RelativePosition position, boolean isBackward) {
        if (routes.size() == 1) {
            return routes.iterator().next();
        }

        List<Route> fitRoutes = findfittingRoutesWithLinks(routes, position, isBackward);
        if (fitRoutes.size() == 1) {
            return fitRoutes.get(0);
        } else {
            for (Route route : fitRoutes) {
                if (isRecursiveInclude(route, position, isBackward, 0)) {
                    return route;
                }
            }
            return null;
        }
    }

    /**
     * Follows only the first adjacent route the signalling service yields at each step, backwards
     * through end signals or forwards through start signals.
     */
    private boolean isRecursiveInclude(Route route, RelativePosition position, boolean isBackward, int searchCount) {
        if (route.getPath().include(position)) {
            return true;
        } else {
            // Starting at 0, counts 0 to 5 each test containment, so at most six routes are
            // checked before giving up.
            if (searchCount >= MAX_SEARCH) {
                return false;
            }
            // only the first adjacent route is followed
            if (isBackward) {
                for (Route nextRoute : serviceUtility.getSignallingService().findRoutesByEndSignal(route.getStartSignal())) {
                    return isRecursiveInclude(nextRoute, position, isBackward, searchCount + 1);
                }
            } else {
                for (Route nextRoute : serviceUtility.getSignallingService().findRoutesByStartSignal(route.getEndSignal())) {
                    return isRecursiveInclude(nextRoute, position, isBackward, searchCount + 1);
                }
            }
            return false;
        }
    }

    /**
     * Splits each route's path at the route releasing points lying on it, ordered by distance
     * within each edge. Each point closes the current partial path and starts the next. Example:
     * one edge from 0 to 100 m with points at 30 and 70 gives the slices start signal→30, 30→70
     * and 70→end signal.
     */
    private void setPartialRoutes(List<Route> routeSequences) {
        for (Route route : routeSequences) {
            List<PartialRoute> partialRoutes = new ArrayList<PartialRoute>();
            InfrastructureObject startObj = (InfrastructureObject) route.getStartSignal();
            LinkPath partialRoutePath = LinkPath.create();
            LinkEdge edge;
            for (int i = 0; i < route.getPath().getEdges().size(); i++) {
                edge = route.getPath().getEdges().get(i);
                Collection<RouteReleasingPoint> rrps = serviceUtility.getSignallingService().findRouteReleasingPointsByElement(edge.getLink().getInfrastructureElement());
                // Keyed by distance, so points are visited in increasing distance; two points at
                // an equal distance collapse into one entry, and the last one put is kept.
                TreeMap<Length, RouteReleasingPoint> rrpMap = new TreeMap<Length, RouteReleasingPoint>();
                if (rrps != null && rrps.size() > 0) {
                    for (RouteReleasingPoint rrp : rrps) {
                        RelativePosition pos = rrp.getPosition(edge.getLink());
                        if (pos != null 
                            && pos.getDistance().getMeter() >= edge.getStartPosition().getDistance().getMeter()
                            && pos.getDistance().getMeter() <= edge.getEndPosition().getDistance().getMeter()) {
                            rrpMap.put(pos.getDistance(), rrp);
                        }
                    }
                }
                if (rrpMap.size() > 0) {
                    Length startLength = edge.getStartPosition().getDistance();
                    for (Map.Entry<Length, RouteReleasingPoint> entry : rrpMap.entrySet()) {
                        partialRoutePath.append(LinkEdge.create(edge.getLink(), startLength, entry.getKey()));
                        partialRoutes.add(PartialRoute.create(route, startObj, entry.getValue(), partialRoutePath));
                        startLength = entry.getKey();
                        startObj = entry.getValue();
                        partialRoutePath = LinkPath.create();
                    }
                    // Appends the rest of the edge after the last point. When a point sits exactly
                    // at the end of the route's last edge, a zero-length edge is appended instead:
                    // for a last edge of 0–100 m with a point at 100, the edge added is 100–100.
                    // Either way, the final partial route has a path.
                    if (startLength.getMeter() < edge.getEndPosition().getDistance().getMeter() 
                        || (partialRoutePath.getEdges().size() == 0 && i == route.getPath().getEdges().size() - 1)) {
                        partialRoutePath.append(LinkEdge.create(edge.getLink(), startLength, edge.getEndPosition().getDistance()));
                    }
                } else {
                    partialRoutePath.append(edge);
                }
            }
            // The closing partial route runs from the last releasing point, or from the start
            // signal when there was none, to the route's end signal.
            partialRoutes.add(PartialRoute.create(route, startObj, (InfrastructureObject) route.getEndSignal(), partialRoutePath));

            // Replaces any partial routes already set on this route.
            route.setPartialRoutes(partialRoutes);
        }
    }

    private TripSection tripSection;
    private IInfrastructureServiceUtility serviceUtility;

    /**
     * Filled once in the constructor and only read afterwards.
     */
    private HashSet<Link> linkSet = new HashSet<Link>();
    private HashSet<Station> stationSet = new HashSet<Station>();

    /**
     * Only meaningful during a getRoutes call, which resets them at its start.
     */
    private boolean isStartFound = false;
    private boolean isEndFound = false;
    /**
     * Number of adjacent-route hops isRecursiveInclude may take beyond the first route.
     */
    final private int MAX_SEARCH = 5;
}
