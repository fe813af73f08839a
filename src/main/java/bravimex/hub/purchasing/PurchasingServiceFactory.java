/*
 * Picks and caches the PurchasingService that matches the configured marketplace. The first call
 * to getPurchasingService builds a Google or Amazon service and keeps it, and later calls return
 * that cached instance.
 */
package bravimex.hub.purchasing;

import bravimex.hub.configuration.SettingsService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.library.model.Marketplace;
import bravimex.hub.logging.LoggingService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PurchasingServiceFactory
{
	@Inject LoggingService _loggingService;
	@Inject SettingsService _settingsService;

	private PurchasingService enabledPurchasingService = null;

	@Inject
	public PurchasingServiceFactory()
	{
	}

	public synchronized PurchasingService getPurchasingService()
	{
		// For any other marketplace nothing is cached and null is returned, so the next call reads
		// the settings again. synchronized stops two concurrent first calls from each building a
		// service.
		if (enabledPurchasingService == null)
		{
			if (_settingsService.getMarketplace() == Marketplace.GOOGLE)
			{
				DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");
				enabledPurchasingService = new GooglePurchasingService(_loggingService);
			}
			else if (_settingsService.getMarketplace() == Marketplace.AMAZON)
			{
				DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");
				enabledPurchasingService = new AmazonPurchasingService(new AmazonPurchasingManager());
			}
		}

		return enabledPurchasingService;
	}
}
