package cymenia.infrastructure.signalling.dto;

import java.util.ArrayList;
import java.util.List;

import cymenia.infrastructure.path.dto.LinkPath;

/**
 * A route from a main signal to the next one over a path, cut into partial routes. Equality is identity.
 */
public class Route {

	public static Route create(String id, IMainSignal startSignal, IMainSignal endSignal, LinkPath path) {
		return new Route(id, startSignal, endSignal, path);
	}

	private Route(String id, IMainSignal startSignal, IMainSignal endSignal, LinkPath path) {
		this.id = id;
		this.startSignal = startSignal;
		this.endSignal = endSignal;
		this.path = path;
	}

	public IMainSignal getStartSignal() {
		return startSignal;
	}

	public IMainSignal getEndSignal() {
		return endSignal;
	}

	public LinkPath getPath() {
		return path;
	}

	/**
	 * @return the partial routes in running order, empty until they are set
	 */
	public List<PartialRoute> getPartialRoutes() {
		// The stored list itself is returned, not a copy; it starts as an empty, modifiable list.
		return partialRoutes;
	}

	/**
	 * The list is kept as given, so later changes made by the caller show through
	 * getPartialRoutes.
	 */
	public void setPartialRoutes(List<PartialRoute> partialRoutes) {
		this.partialRoutes = partialRoutes;
	}

	@Override
	public String toString() {
		return id;
	}

	private final String id;
	private final IMainSignal startSignal;
	private final IMainSignal endSignal;
	private final LinkPath path;
	private List<PartialRoute> partialRoutes = new ArrayList<PartialRoute>();
}
