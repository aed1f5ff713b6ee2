/*
 * Delivers a granted movement authority to a train simulator, which is both listener and source.
 * The event's time is not passed in but taken from the authority.
 */
package cymenia.simulation.events.totrain;

import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.simulation.train.AbstractTrainSimulator;

public class MovementAuthorityGrantedEvent extends AbstractEventToTrain {
	public static MovementAuthorityGrantedEvent creat(MovementAuthority ma,
			AbstractTrainSimulator listener) {
		return new MovementAuthorityGrantedEvent(ma, listener);
	}

	private MovementAuthorityGrantedEvent(MovementAuthority ma,
			AbstractTrainSimulator listener) {
		// The schedule time comes from the authority's last grant time, so a null authority throws
		// here.
		super(ma.getLastGrantTime(), listener);
		this.ma = ma;
	}

	public MovementAuthority getMovementAuthority() {
		return ma;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("[MovementAuthorityGrantedEvent]:");
		sb.append(getScheduleTime().toString());
		sb.append(" :");
		sb.append(getListener().getTrain().toString());
		sb.append(" :");
		sb.append(ma.toString());
		return sb.toString();

	}
	@Override
	public String getEventString() {
		return "Movement Authority granted";
	}

	private MovementAuthority ma;
	
}
