package cymenia.rollingstock.dto;

/**
 * A train running one trip. Status: 0 not started, 1 running, 3 terminated.
 */
public class SimpleTrain {

	public static SimpleTrain create(String number, TrainDefinition definition) {
		return new SimpleTrain(number, definition);
	}

	private SimpleTrain(String number, TrainDefinition definition) {
		this.number = number;
		this.definition = definition;
	}

	public String getNumber() {
		return this.number;
	}

	public TrainDefinition getDefinition() {
		return this.definition;
	}

	public int getStatus() {
		return this.status;
	}

	/**
	 * Any int is accepted; only 0, 1 and 3 have a meaning, per the class comment.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Marks the train as having waited for a resource; the status stays as it is.
	 */
	public void pend() {
		this.pending = true;
	}

	@Override
	public String toString() {
		return "Train " + this.number;
	}

	private final String number;
	private final TrainDefinition definition;
	/**
	 * A new train starts with status 0, not started.
	 */
	private int status = 0;
	private boolean pending = false;
}
