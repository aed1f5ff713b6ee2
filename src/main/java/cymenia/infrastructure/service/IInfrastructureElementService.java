package cymenia.infrastructure.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;

/**
 * Services on infrastructure elements.
 */
public interface IInfrastructureElementService {

	/**
	 * @return the objects in the order a train meets them on the link; objects without a position on it come last
	 */
	default List<InfrastructureObject> sortObjectsByLink(Collection<InfrastructureObject> objects, Link link) {
		// The copy leaves the caller's collection untouched.
		List<InfrastructureObject> sorted = new ArrayList<InfrastructureObject>(objects);
		// List.sort is stable, so objects at the same distance keep their input order; all objects
		// without a position sort last, at infinity, in input order.
		sorted.sort(Comparator.comparing((InfrastructureObject object) -> {
			RelativePosition position = object.getPosition(link);
			return position == null ? Double.POSITIVE_INFINITY : position.getDistance().getMeter();
		}));
		return sorted;
	}
}
