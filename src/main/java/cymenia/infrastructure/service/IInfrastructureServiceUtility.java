package cymenia.infrastructure.service;

/**
 * Access to the infrastructure services.
 */
public interface IInfrastructureServiceUtility {

	/**
	 * An implementation may return itself for each service, as ScenarioReader does.
	 */
	ISignallingService getSignallingService();

	IInfrastructureElementService getInfrastructureElementService();
}
