/*
 * Value object naming what disturbance to generate: its type, the distribution that supplies
 * durations, an optional train class group and an optional start station. In the generator a null
 * group means every trip and a null station means every stop, so equals and hashCode accept nulls
 * in all four fields.
 */
package cymenia.simulation.disturbances;

import cymenia.infrastructure.dto.Station;
import cymenia.simulation.train.TrainClassGroup;

public class DisturbanceDefinition {
	
	//Field member
	private DisturbanceType type;
	private DistributionDefinition distributionDef;
	private TrainClassGroup trainClassGroup;
	private Station startStation;
	
	public DisturbanceDefinition(DisturbanceType type, DistributionDefinition distributionDef, TrainClassGroup trainClassGroup, Station startStation) {
		this.type = type;
		this.distributionDef = distributionDef;
		this.trainClassGroup = trainClassGroup;
		this.startStation = startStation;
	}
	
	public DisturbanceType getType() {
		return type;
	}
	public DistributionDefinition getDistributionDef() {
		return distributionDef;
	}
	public TrainClassGroup getTrainClassGroup() {
		return trainClassGroup;
	}
	public Station getStartStation() {
		return startStation;
	}
	

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null fields contribute 0; DistributionDefinition does not override hashCode or equals,
		// so this part depends on that instance's identity, not its parameters.
		result = prime * result + ((distributionDef == null) ? 0 : distributionDef.hashCode());
		result = prime * result + ((startStation == null) ? 0 : startStation.hashCode());
		result = prime * result + ((trainClassGroup == null) ? 0 : trainClassGroup.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DisturbanceDefinition other = (DisturbanceDefinition) obj;
		if (distributionDef == null) {
			if (other.distributionDef != null)
				return false;
		} else if (!distributionDef.equals(other.distributionDef))
			return false;
		if (startStation == null) {
			if (other.startStation != null)
				return false;
		} else if (!startStation.equals(other.startStation))
			return false;
		if (trainClassGroup == null) {
			if (other.trainClassGroup != null)
				return false;
		} else if (!trainClassGroup.equals(other.trainClassGroup))
			return false;
		// Enum constants are singletons, so reference comparison suffices and also handles null.
		if (type != other.type)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The group is labelled trainClass here, unlike the field name.
		return "DisturbanceDefinition [type=" + type + ", distributionDef="
				+ distributionDef + ", trainClass=" + trainClassGroup
				+ ", startStation=" + startStation + "]";
	}
	
}
