package cymenia.infrastructure.signalling.dto;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.units.Length;

/**
 * A point where a route is cut into partial routes that are released one by one.
 */
public class RouteReleasingPoint extends InfrastructureObject {

	/**
	 * @param forward null: both directions, else as for {@link MainSignal}
	 */
	public static RouteReleasingPoint create(String id, InfrastructureElement element, Length distance, Boolean forward) {
		return new RouteReleasingPoint(id, element, distance, forward);
	}

	private RouteReleasingPoint(String id, InfrastructureElement element, Length distance, Boolean forward) {
		// A null forward is passed through unchanged; ScenarioReader always passes null, so its
		// points count in both directions.
		super(id, element, distance, forward);
	}
}
