package cymenia.simulation.infrastructure;

import java.util.Collection;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * Interface for the object comprising the complete resource allocation of a train at a given infrastructure element
 * (node or edge)
 */
public interface IInfrastructureElementAllocation {
    /**
     * Returns the associated infrastructure element (node or edge).
     *
     * @return infrastructure element
     */
    InfrastructureElement getInfrastructureElement();

    /**
     * Returns the occupiers of the resource for the entire train's requirements. 
     * The link edge is used to determine which occupiers are relevant for the interval of the train
     *
     * @param path link edge of interest
     * @return trains occupying the resource
     */
    Collection<AbstractTrainSimulator> getOccupiers(LinkEdge path);

    /**
     * Seizes the resource for the all resource requirements of a train
     *
     * @param simulator simulator object
     * @param path      link edge of the resource
     * @return success
     */
    boolean occupy(AbstractTrainSimulator simulator, LinkEdge path);

    /**
     * Releases the resources previously allocated by the train
     *
     * @param simulator simulator object
     * @param path      link edge
     * @return success
     */
    boolean release(AbstractTrainSimulator simulator, LinkEdge path);

    /**
     * Returns whether the element is free
     */
    boolean isElementFree();

    /**
     * Returns a copy of this object
     */
    IInfrastructureElementAllocation cloneAllocation();

}
