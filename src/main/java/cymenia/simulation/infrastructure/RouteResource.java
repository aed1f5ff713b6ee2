/*
 * Wraps a signalling route as an infrastructure resource, created only through create(); the route
 * is fixed at construction and exposed through getRoute().
 */
package cymenia.simulation.infrastructure;

import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.infrastructure.signalling.dto.Route;

public class RouteResource implements IInfrastructureResource{

	public static RouteResource create(Route route) {
		return new RouteResource(route);
	}
	
	private RouteResource(Route route) {
		this.route = route;
	}
	
	@Override
	public LinkPath getPath() {
		return null;
	}

	@Override
	public OverlapType getOverlapType(IInfrastructureResource resource) {
		return null;
	}

	
	public Route getRoute() {
		return route;
	}
	
	private final Route route ;
}
