package cymenia.simulation.infrastructure;

import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * A partial route as an infrastructure resource, with optional (predicted) grant and release times.
 * <p>
 * Equality is by partial route only, so that the predictor's timed copies equal the plain resources of
 * requests and occupancy.
 */
public class PartialRouteResource implements IInfrastructureResource {

	public static PartialRouteResource create(PartialRoute partialRoute) {
		return new PartialRouteResource(partialRoute, null, null);
	}

	public static PartialRouteResource create(PartialRoute partialRoute, Time grantTime, Time releaseTime) {
		return new PartialRouteResource(partialRoute, grantTime, releaseTime);
	}

	private PartialRouteResource(PartialRoute partialRoute, Time grantTime, Time releaseTime) {
		this.partialRoute = partialRoute;
		this.grantTime = grantTime;
		this.releaseTime = releaseTime;
	}

	public PartialRoute getPartialRoute() {
		return partialRoute;
	}

	@Override
	public LinkPath getPath() {
		return partialRoute.getPath();
	}

	@Override
	public Time getRequestTime() {
		// A partial route resource keeps no request time, so this is always null.
		return null;
	}

	@Override
	public Time getGrantTime() {
		return grantTime;
	}

	public void setGrantTime(Time grantTime) {
		this.grantTime = grantTime;
	}

	@Override
	public Time getReleaseTime() {
		return releaseTime;
	}

	public void setReleaseTime(Time releaseTime) {
		this.releaseTime = releaseTime;
	}

	@Override
	public OverlapType getOverlapType(IInfrastructureResource resource) {
		return getPath().getOverlapType(resource.getPath());
	}

	/**
	 * @return the length of the common part of the two [grant, release] intervals, null when either has no
	 *         times or they have no common part of positive length
	 */
	@Override
	public Duration getOverlapTime(IInfrastructureResource resource, OverlapType type) {
		// The overlap type is not used here, and only the four times decide.
		if (grantTime == null || releaseTime == null || resource.getGrantTime() == null
				|| resource.getReleaseTime() == null)
			return null;
		// The latest grant and earliest release bound the common part; for example, [10, 30] and
		// [20, 40] give 20 to 30, an overlap of 10.
		Time start = grantTime.compareTo(resource.getGrantTime()) > 0 ? grantTime : resource.getGrantTime();
		Time end = releaseTime.compareTo(resource.getReleaseTime()) < 0 ? releaseTime : resource.getReleaseTime();
		// Touching intervals (end equal to start) and disjoint ones both count as no overlap.
		if (end.compareTo(start) <= 0)
			return null;
		return end.getDifference(start);
	}

	@Override
	public int hashCode() {
		// Hash and equality use only the partial route, so setting grant or release times never
		// moves a resource within a hash set or map.
		return partialRoute.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PartialRouteResource
				&& ((PartialRouteResource) obj).partialRoute.equals(partialRoute);
	}

	@Override
	public String toString() {
		return partialRoute.toString();
	}

	private PartialRoute partialRoute;
	private Time grantTime;
	private Time releaseTime;
}
