package cymenia.infrastructure.signalling.dto;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.units.Length;

/**
 * A main signal, valid for one direction.
 */
public class MainSignal extends InfrastructureObject implements IMainSignal {

	/**
	 * @param forward true: for movements away from port 1 (lower to higher port number), false: the other way
	 */
	public static MainSignal create(String id, InfrastructureElement element, Length distance, boolean forward) {
		return new MainSignal(id, element, distance, forward);
	}

	private MainSignal(String id, InfrastructureElement element, Length distance, boolean forward) {
		// The flag is boxed but never null here, so a main signal always has one direction, unlike
		// a releasing point.
		super(id, element, distance, forward);
	}
}
