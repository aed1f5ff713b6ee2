package cymenia.infrastructure.object.dto;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.units.Length;

/**
 * An object placed on an element at a distance from its port 1 (on a crossing's way 2-4: from port 2),
 * valid for both directions or only one. Equality is identity.
 */
public abstract class InfrastructureObject {

	/**
	 * @param forward null: both directions; TRUE: only on links that run from a lower to a higher port number
	 *                (away from port 1); FALSE: only on the others
	 */
	protected InfrastructureObject(String id, InfrastructureElement element, Length distance, Boolean forward) {
		this.id = id;
		this.element = element;
		this.distance = distance;
		this.forward = forward;
	}

	public InfrastructureElement getElement() {
		return element;
	}

	/**
	 * @return the position on the link (a link leaving port 1 measures d, the reverse one L - d), or null when the
	 *         link is on another element, runs against the object's direction or is shorter than the distance
	 */
	public RelativePosition getPosition(Link link) {
		// The element is compared by identity.
		if (link.getInfrastructureElement() != element)
			return null;
		double length = link.getGeometry().getLength().getMeter();
		// A distance equal to the link length is still on the link. Both links of a way share one
		// length.
		if (distance.getMeter() > length)
			return null;
		// A link is forward when it leaves a lower port number: 1→2, 1→3 and 2→4 are forward.
		boolean isLinkForward = link.getStartPort().getNumber() < link.getEndPort().getNumber();
		if (forward != null && forward.booleanValue() != isLinkForward)
			return null;
		// With L = 500 m and d = 120 m, the forward link gives 120 m and the reverse link gives
		// 380 m.
		return RelativePosition.create(link, isLinkForward ? distance : Length.fromMeter(length - distance.getMeter()));
	}

	@Override
	public String toString() {
		return id;
	}

	private final String id;
	private final InfrastructureElement element;
	private final Length distance;
	private final Boolean forward;
}
