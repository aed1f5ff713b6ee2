package cymenia.dispatching.conflict;

import java.util.ArrayList;
import java.util.List;

import cymenia.units.Duration;

/**
 * A pending (the root) and the pendings that follow from it. A predicted chain takes every node its search
 * finds; a logged chain takes the later real pendings caused by a train that the chain already held back.
 */
public class PendingChain {

	public PendingChain(PendingNode rootNode, boolean isPredicted) {
		this.rootNode = rootNode;
		this.isPredicted = isPredicted;
	}

	public PendingNode getRootNode() {
		return rootNode;
	}

	/** Adds the node when it belongs to the chain and is not in it yet */
	public void updatePendingNodes(PendingNode node) {
		// Duplicates are found by equality (conflict and trains, not duration), so the first
		// duration added is kept.
		if (node.equals(rootNode) || nodes.contains(node))
			return;
		// In a logged chain, a node is taken only if its hindering train already waits in the
		// chain. A node offered before its link arrives is dropped for good, so the order of calls
		// matters.
		if (isPredicted || isHinderedInChain(node))
			nodes.add(node);
	}

	/**
	 * Returns the pending of the root plus that of the nodes that follow from it without a decision (those
	 * whose conflict needs no dispatching)
	 */
	public Duration getTotalImmediatePendingTime() {
		// A root without a duration counts as zero.
		Duration total = rootNode.getDuration() == null ? Duration.fromTotalSecond(0.0) : rootNode.getDuration();
		for (PendingNode node : nodes) {
			// Nodes that need dispatching are left out here and returned by
			// getConsecutiveRootNodes instead.
			if (!node.getConflict().isRequireDispatching() && node.getDuration() != null)
				total = total.add(node.getDuration());
		}
		return total;
	}

	/** Returns the nodes whose conflict needs a dispatching decision of its own: the roots of the next chains */
	public List<PendingNode> getConsecutiveRootNodes() {
		List<PendingNode> roots = new ArrayList<PendingNode>();
		for (PendingNode node : nodes) {
			if (node.getConflict().isRequireDispatching())
				roots.add(node);
		}
		return roots;
	}

	// whether the node's hindering train waits in this chain, so that its pending passes on
	private boolean isHinderedInChain(PendingNode node) {
		// The root's hindered train is checked first, then every node already taken.
		if (rootNode.getHinderedTrain().equals(node.getHinderingTrain()))
			return true;
		for (PendingNode chainNode : nodes) {
			if (chainNode.getHinderedTrain().equals(node.getHinderingTrain()))
				return true;
		}
		return false;
	}

	private final PendingNode rootNode;
	private final boolean isPredicted;
	private final List<PendingNode> nodes = new ArrayList<PendingNode>();
}
