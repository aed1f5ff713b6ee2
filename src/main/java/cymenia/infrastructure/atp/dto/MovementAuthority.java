package cymenia.infrastructure.atp.dto;

import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.units.Time;

/**
 * The path a train may run on: granted at a request and extended by later grants.
 */
public class MovementAuthority {

	public static MovementAuthority create(Time requestTime, Time grantTime, LinkPath path) {
		return new MovementAuthority(requestTime, grantTime, path);
	}

	private MovementAuthority(Time requestTime, Time grantTime, LinkPath path) {
		this.requestTime = requestTime;
		// The first grant counts as the last grant until an extension succeeds.
		this.lastGrantTime = grantTime;
		this.path = path;
	}

	/**
	 * appends the path to the authority's path and takes the grant time as the last one
	 * 
	 * @return false when the path does not continue the authority's path (the path and the last grant time are then left as they were)
	 */
	public boolean extend(LinkPath extension, Time grantTime) {
		// The path is appended before the grant time is set, so a refused extension keeps the old
		// grant time.
		if (!path.append(extension))
			return false;
		this.lastGrantTime = grantTime;
		return true;
	}

	public Time getLastGrantTime() {
		return lastGrantTime;
	}

	@Override
	public String toString() {
		return "MovementAuthority [requestTime=" + requestTime + ", lastGrantTime=" + lastGrantTime + ", path=" + path + "]";
	}

	private final Time requestTime;
	private Time lastGrantTime;
	private final LinkPath path;
}
