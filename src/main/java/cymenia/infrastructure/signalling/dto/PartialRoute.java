/*
 * Pairs one stretch of a route, between a start object and an end object, with its link path.
 * Equality and hash use only the route and the path; since Route keeps identity equality, two
 * parts match only on the very same route. The two end objects appear only in toString.
 */
package cymenia.infrastructure.signalling.dto;

import java.util.Objects;

import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkPath;

/**
 * The part of a route between two objects (signal or route releasing point). Equality by value: route and path.
 */
public class PartialRoute {

	public static PartialRoute create(Route route, InfrastructureObject startObject, InfrastructureObject endObject, LinkPath path) {
		return new PartialRoute(route, startObject, endObject, path);
	}

	/**
	 * The path is kept by reference, so appending to that LinkPath later changes this partial
	 * route and its hash.
	 */
	private PartialRoute(Route route, InfrastructureObject startObject, InfrastructureObject endObject, LinkPath path) {
		this.route = route;
		this.startObject = startObject;
		this.endObject = endObject;
		this.path = path;
	}

	public Route getRoute() {
		return route;
	}

	public LinkPath getPath() {
		return path;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PartialRoute))
			return false;
		PartialRoute other = (PartialRoute) obj;
		return Objects.equals(route, other.route) && Objects.equals(path, other.path);
	}

	@Override
	public int hashCode() {
		return Objects.hash(route, path);
	}

	@Override
	public String toString() {
		return route + "[" + startObject + "-" + endObject + "]";
	}

	private final Route route;
	private final InfrastructureObject startObject;
	private final InfrastructureObject endObject;
	private final LinkPath path;
}
