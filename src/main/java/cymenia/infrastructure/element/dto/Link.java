package cymenia.infrastructure.element.dto;

/**
 * A directed way through an element from its start port to its end port. Equality is identity.
 */
public class Link {

	/**
	 * Built in pairs by addLinks, one for each direction of a way.
	 */
	Link(InfrastructureElement element, Port startPort, Port endPort, Geometry geometry) {
		this.element = element;
		this.startPort = startPort;
		this.endPort = endPort;
		this.geometry = geometry;
	}

	public InfrastructureElement getInfrastructureElement() {
		return element;
	}

	public Port getStartPort() {
		return startPort;
	}

	public Port getEndPort() {
		return endPort;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	@Override
	public String toString() {
		// The port numbers show the direction, e.g. a switch's 1->3 is the diverging way away from
		// the toe.
		return element + "(" + startPort.getNumber() + "->" + endPort.getNumber() + ")";
	}

	private final InfrastructureElement element;
	private final Port startPort;
	private final Port endPort;
	private final Geometry geometry;
}
