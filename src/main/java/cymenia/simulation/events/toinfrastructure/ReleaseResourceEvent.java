/*
 * An event, set at a schedule time, that carries one infrastructure resource a train simulator
 * gives up. It is built only through the static factory, and its source is read back as that train
 * simulator.
 */
package cymenia.simulation.events.toinfrastructure;

import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * 类{@code ReleaseResourceEvent}是释放{@link IInfrastructureResource 基础设施资源}的事件
 * 
 */
public class ReleaseResourceEvent extends ScheduledEvent {

	public static ReleaseResourceEvent create(
			Time scheduleTime, IInfrastructureResource resource,
			AbstractTrainSimulator source) {
		return new ReleaseResourceEvent(scheduleTime, resource, source);
	}

	private ReleaseResourceEvent(Time scheduleTime, IInfrastructureResource resource,
			AbstractTrainSimulator source) {
		super(scheduleTime, source);
		this.resource = resource;
	}

	/**
	 * 返回所要释放的{@link IInfrastructureResource 基础设施资源}
	 * 
	 * @return
	 */
	public IInfrastructureResource getResource() {
		return resource;
	}
	
	@Override
	public AbstractTrainSimulator getSource() {
		// The cast holds because the only constructor accepts nothing but an
		// AbstractTrainSimulator as the source.
		return (AbstractTrainSimulator) source;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("[ReleaseResourceEvent]:");
		sb.append(getScheduleTime().toString());
		sb.append(" :");
		// Building the text needs the source's train, and the resource must be non-null, or
		// resource.toString() throws NullPointerException.
		sb.append(getSource().getTrain().toString());
		sb.append(" Resource:");
		sb.append(resource.toString());
		return sb.toString();
	}

	private IInfrastructureResource resource;
}
