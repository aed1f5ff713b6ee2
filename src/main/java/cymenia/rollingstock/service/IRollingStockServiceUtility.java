/*
 * Hands out the rolling stock service; ScenarioReader returns itself.
 */
package cymenia.rollingstock.service;

public interface IRollingStockServiceUtility {

	IRollingStockService getRollingStockService();
}
