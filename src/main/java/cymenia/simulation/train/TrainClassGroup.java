/*
 * Holds an immutable set of train class names and answers membership; equality and hashing follow
 * the set's contents, so two groups with the same classes match, for example as map keys.
 */
package cymenia.simulation.train;

import java.util.Set;

/**
 * A set of train classes, e.g. the classes a disturbance definition applies to.
 */
public class TrainClassGroup {

	public static TrainClassGroup create(Set<String> trainClasses) {
		return new TrainClassGroup(trainClasses);
	}

	private TrainClassGroup(Set<String> trainClasses) {
		// Set.copyOf makes an unmodifiable copy and throws NullPointerException for a null set or
		// a null class name.
		this.trainClasses = Set.copyOf(trainClasses);
	}

	public boolean isInclude(String trainClass) {
		return this.trainClasses.contains(trainClass);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TrainClassGroup && ((TrainClassGroup) obj).trainClasses.equals(this.trainClasses);
	}

	@Override
	public int hashCode() {
		return this.trainClasses.hashCode();
	}

	@Override
	public String toString() {
		return this.trainClasses.toString();
	}

	private final Set<String> trainClasses;
}
