/*
 * Stand-in for IInAppBillingService, the interface (in-app billing API 3) of the billing service
 * that the Google Play store app runs on a device, as its AIDL file declares it; only the calls the
 * app makes. There is no store app to talk to over IPC here, so asInterface gives only a service
 * that lives in this process (InAppBillingServiceStandIn, bound by a test) and null otherwise.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface
{
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder binder)
		{
			IInterface local = binder != null ? binder.queryLocalInterface(DESCRIPTOR) : null;
			return local instanceof IInAppBillingService ? (IInAppBillingService)local : null;
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
