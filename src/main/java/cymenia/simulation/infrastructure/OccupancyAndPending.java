package cymenia.simulation.infrastructure;

import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * A train's use of a resource from entering (startTime) to after leaving (endTime), optionally
 * tied to the link edge it requested.
 */
public class OccupancyAndPending {
	
	/**
	 * Create a {@linkplain OccupancyAndPending} without {@link LinkEdge}
	 * @param train
	 * @param startTime
	 * @param endTime
	 */
	public OccupancyAndPending(AbstractTrainSimulator train, Time startTime, Time endTime) {
		this.train = train;
		this.startTime = startTime;
		this.endTime   = endTime;
		this.edge = null;
	}
	
	/**
	 * Create a {@linkplain OccupancyAndPending} with  {@link LinkEdge}
	 * @param train
	 * @param startTime
	 * @param endTime
	 * @param edge 
	 */
	public OccupancyAndPending(AbstractTrainSimulator train, Time startTime, Time endTime, LinkEdge edge) {
		this.train = train;
		this.startTime = startTime;
		this.endTime = endTime;
		this.edge = edge;
		
	}
	
	public final AbstractTrainSimulator getTrain () {
		return train;
	}
	
	public final Time getStartTime() {
		return startTime;
	}
	
	public final Time getEndTime() {
		return endTime;
	}
	
	public final Duration getDuration () {
		// Neither constructor checks the times, so a null endTime fails here with
		// NullPointerException.
		return endTime.getDifference(startTime);
	}
	/**
	 * Can be null
	 * @return the link edge linked with the concerning {@linkplain OccupancyAndPending }
	 */
	public final LinkEdge getEdge() {
		return edge;
	}
	
	private AbstractTrainSimulator train;
	
	/**
	 * the time point when entering the resource
	 */
	private Time startTime;
	/**
	 * the time point after leaving the resource
	 */
	private Time endTime;
	
	/**
	 * the {@link LinkEdge} occupied when request the element according to the occupancy. 
	 * The attribuate is null if it is not relevant.
	 */
	private LinkEdge edge = null;
	
	
}
