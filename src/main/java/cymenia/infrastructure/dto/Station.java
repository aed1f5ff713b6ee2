package cymenia.infrastructure.dto;

/**
 * A station: the elements that belong to it form one operation site. Equality is identity.
 */
public class Station {

	/**
	 * There is no equals, so two stations with the same id are different stations.
	 */
	public static Station create(String id) {
		return new Station(id);
	}

	private Station(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return id;
	}

	private final String id;
}
