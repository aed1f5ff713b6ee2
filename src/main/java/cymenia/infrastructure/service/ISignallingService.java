package cymenia.infrastructure.service;

import java.util.Collection;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.signalling.dto.IMainSignal;
import cymenia.infrastructure.signalling.dto.ISignal;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.infrastructure.signalling.dto.RouteReleasingPoint;

/**
 * Finds signals, route releasing points and routes. Every method returns an empty collection when nothing is found.
 */
public interface ISignallingService {

	Collection<Route> findRoutesByStartSignal(ISignal signal);

	Collection<Route> findRoutesByEndSignal(ISignal signal);

	/**
	 * Only main signals are returned; route releasing points on the element come from
	 * findRouteReleasingPointsByElement.
	 */
	Collection<IMainSignal> findMainSignalsByElement(InfrastructureElement element);

	Collection<RouteReleasingPoint> findRouteReleasingPointsByElement(InfrastructureElement element);
}
