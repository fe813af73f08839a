package bravimex.hub.purchasing;

import bravimex.hub.utils.DpsActivity;

import android.content.Intent;

import javax.inject.Inject;

/**
 * An activity that a store's purchase screen can return to. Subclasses inject it along with
 * themselves.
 */
public class PurchasingActivity extends DpsActivity
{
	@Inject PurchasingServiceFactory _purchasingServiceFactory;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		PurchasingService purchasingService = _purchasingServiceFactory.getPurchasingService();
		if (purchasingService == null || !purchasingService.handleActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
