package cymenia.infrastructure.object.dto;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.units.Length;

/**
 * An operational point (stop or timing point), valid in both directions.
 */
public class OperationalPoint extends InfrastructureObject implements IOperationalPoint {

	public static OperationalPoint create(String id, InfrastructureElement element, Length distance) {
		return new OperationalPoint(id, element, distance);
	}

	private OperationalPoint(String id, InfrastructureElement element, Length distance) {
		// A null direction makes the point valid for trains running either way, as for route
		// releasing points.
		super(id, element, distance, null);
	}
}
