/*
 * Treats a link path as a moving-block resource: overlap with another resource comes from
 * comparing the two link paths, except that the resource compared with itself is FOLLOWING.
 */
package cymenia.simulation.infrastructure;

import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;

/**
 * A resource for moving block
 *
 */
public class MovingBlockResource implements IInfrastructureResource{

	
	public static MovingBlockResource create(LinkPath linkPath) {
		return new MovingBlockResource(linkPath);
	}
	
	private MovingBlockResource(LinkPath linkPath) {
		this.linkPath = linkPath;
	}

	@Override
	public LinkPath getPath() {

		
		return this.linkPath;
	}
	
	@Override
	public OverlapType getOverlapType(IInfrastructureResource resource) {
		// The same resource counts as following
		if(this.equals(resource)) {
			return OverlapType.FOLLOWING;
		}
		
		return this.getPath().getOverlapType(resource.getPath());
	}

	private LinkPath linkPath;
}
