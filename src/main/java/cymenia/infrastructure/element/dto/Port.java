package cymenia.infrastructure.element.dto;

/**
 * A numbered end of an infrastructure element, connected to at most one port of another element.
 */
public class Port {

	/**
	 * connects the two ports both ways
	 * 
	 * @throws IllegalArgumentException when both ports are on one element or one is already connected to another port
	 */
	public static void connect(Port first, Port second) {
		// Compared by identity, like elements themselves.
		if (first.element == second.element)
			throw new IllegalArgumentException("ports of one element " + first.element + ": " + first.number + ", " + second.number);
		// Connecting an already connected pair again is allowed and changes nothing.
		if ((first.neighbour != null && first.neighbour != second) || (second.neighbour != null && second.neighbour != first))
			throw new IllegalArgumentException("port already connected: " + first + " or " + second);
		// Both sides are set only after both checks pass, so a refused call leaves both ports as
		// they were.
		first.neighbour = second;
		second.neighbour = first;
	}

	/**
	 * Package-private: ports are made by InfrastructureElement, one for each number.
	 */
	Port(InfrastructureElement element, int number) {
		this.element = element;
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	/**
	 * @return the connected port of the next element, null at a boundary
	 */
	public Port getNeighbour() {
		return neighbour;
	}

	@Override
	public String toString() {
		return element + ":" + number;
	}

	private final InfrastructureElement element;
	private final int number;
	private Port neighbour;
}
