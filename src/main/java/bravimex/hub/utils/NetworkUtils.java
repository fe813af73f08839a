/*
 * Tracks the device's active network and announces changes through a signal. The constructor hooks
 * activity lifecycle callbacks so that each resume calls monitorNetworkState and each pause calls
 * stopMonitoringNetworkState. These keep a reference count and register a connectivity broadcast
 * receiver only while it is above zero. The receiver and direct calls both reach the synchronized
 * updateNetworkInfo(NetworkInfo), which compares the new info with the cached one and, when
 * something differs, updates the cache and connection flag, logs, and dispatches the signal.
 */
package bravimex.hub.utils;

import bravimex.hub.MainApplication;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.google.common.base.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkUtils {

	private ConnectivityManager _connectivityManager;//lazy
	/**
	 * Cached connection flag; it stays false until the first update, so isOnline reports offline
	 * before monitoring starts.
	 */
	private boolean _isConnected = false;
	private NetworkInfo _networkInfo = null;
	/**
	 * Number of monitorNetworkState calls not yet matched by stopMonitoringNetworkState; the
	 * receiver is registered exactly while this is above zero.
	 */
	private int _monitorCount = 0;
	private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver ()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			// Asks the receiving context for the connectivity service and passes the active
			// network, null when none is active, to the same synchronized update used by direct
			// calls.
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			updateNetworkInfo(info);
		}
	};
	
	/**
	 * The application {@link Context}
	 */
	Context _context = MainApplication.getAppContext();
	
	private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;
	
	
	@Inject
	public NetworkUtils(SignalFactory signalFactory, ConnectivityManager connectivityManager, 
			final Application application)
	{
		// monitor the network while an activity is in the foreground
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStopped(Activity activity) {}
			@Override
			public void onActivityStarted(Activity activity) {}
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			@Override
			public void onActivityResumed(Activity activity) { 
				monitorNetworkState();
			}
			@Override
			public void onActivityPaused(Activity activity) {
				stopMonitoringNetworkState();
			}
			@Override
			public void onActivityDestroyed(Activity activity) {}
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
		});
		
		_networkChangedSignal = signalFactory.createSignal();
		_connectivityManager = connectivityManager;
	}
	
	public synchronized void monitorNetworkState()
	{
		// Only the first monitor registers the receiver and reads the current state right away, so
		// the cache is fresh without waiting for a broadcast; later calls only raise the count.
		if (_monitorCount == 0)
		{
			_context.registerReceiver(_connectivityReceiver, 
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			// update immediately
			updateNetworkInfo();
		}
		
		++_monitorCount;
	}
	
	public synchronized void stopMonitoringNetworkState()
	{
		// The receiver is removed only when the last monitor leaves (1 to 0); calls at zero change
		// nothing, so the count never goes negative.
		if (_monitorCount == 1)
		{
			_context.unregisterReceiver(_connectivityReceiver);
		}
		
		if (_monitorCount > 0)
		{
			--_monitorCount;
		}
	}
	
	public void updateNetworkInfo()
	{
		ConnectivityManager cm = (ConnectivityManager)MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		
		updateNetworkInfo(info);
	}
	
	synchronized void updateNetworkInfo (NetworkInfo info)
	{
		// isNetworkMetered reads this field, which the constructor sets; fall back to the system service if it is missing.
		if (_connectivityManager == null) _connectivityManager = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		boolean networkChanged = false; 

		// A differing info replaces the cache; if the infos compare equal, the old object is kept,
		// and the next branch checks whether its isConnected now disagrees with the cached flag.
		if (!areNetworkInfosEqual(_networkInfo, info))
		{
			//info itself changed
			networkChanged = true;
			_networkInfo = info;
			_isConnected = (_networkInfo != null) && _networkInfo.isConnected();
		}
		else if ((_networkInfo != null) && (_networkInfo.isConnected() != _isConnected)) 
		{
			//info is equal however the isConnected state itself changed
			networkChanged = true;
			_isConnected = _networkInfo.isConnected();
		}
		
		if (networkChanged) 
		{
			if (_networkInfo != null)
			{
				DpsLog.d(DpsLogCategory.UTILS, "Network: %s",
					com.google.common.base.MoreObjects.toStringHelper(_networkInfo)
						.add("type", _networkInfo.getTypeName())
						.add("subtype", _networkInfo.getSubtypeName())
						.add("extra", _networkInfo.getExtraInfo())
						.add("state", _networkInfo.getState())
						.add("detailedState", _networkInfo.getDetailedState())
						.add("isAvailable", _networkInfo.isAvailable())
						.add("isFailover", _networkInfo.isFailover())
						.add("isRoaming", _networkInfo.isRoaming())
						.add("reason", _networkInfo.getReason())
						.add("isMetered", ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager))
						.toString());
			}
			else
			{
				DpsLog.d(DpsLogCategory.UTILS, "Network: none");
			}

			// Listeners run while this object's lock is held and receive the cached info, which is
			// null when no network is active.
			_networkChangedSignal.dispatch(_networkInfo);
		}
	}

	public synchronized boolean isOnline ()
	{
		return _isConnected;
	}
	
	public synchronized NetworkInfo getNetworkInfo ()
	{
		return _networkInfo;
	}

	public Signal<NetworkInfo> getNetworkChangedSignal ()
	{
		return _networkChangedSignal;
	}

	public boolean isNetworkMetered ()
	{
		// Queries the connectivity manager live rather than using the cached info, and takes no
		// lock.
		return ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
	}

	/**
	 * Compare two networkInfo's, either can be null 
	 * 
	 * @param info0 {@link NetworkInfo}
	 * @param info1 {@link NetworkInfo}
	 * @return boolean true if they are equal, otherwise false
	 */
	boolean areNetworkInfosEqual (NetworkInfo info0, NetworkInfo info1)
	{
		boolean areEqual = true;

		// The same reference, including both null, counts as equal and exactly one null counts as
		// unequal; two distinct objects are compared field by field, so the same type and state
		// with a new extra info string gives false.
		if (info0 != info1)
		{
			areEqual = false;

			if ((info0 != null) && (info1 != null))
			{
				areEqual = 
					  Objects.equal(info0.getType(),  info1.getType())
					&&Objects.equal(info0.getSubtype(), info1.getSubtype())
					&&Objects.equal(info0.getState(), info1.getState())
					&&Objects.equal(info0.getDetailedState(), info1.getDetailedState())
					&&Objects.equal(info0.isAvailable(), info1.isAvailable())
					&&Objects.equal(info0.isFailover(), info1.isFailover())
					&&Objects.equal(info0.isRoaming(), info1.isRoaming())
					&&Objects.equal(info0.getExtraInfo(), info1.getExtraInfo())
					&&Objects.equal(info0.getReason(), info1.getReason());
			}
		}

		return areEqual;      
	}
}
