package bravimex.hub.library.model;

import bravimex.hub.auth.AuthenticationProvider;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.library.operation.LibraryUpdate;
import bravimex.hub.library.operation.Operation;
import bravimex.hub.library.operation.OperationFactory;
import bravimex.hub.library.operation.OperationOwner;
import bravimex.hub.library.operation.SignIn;
import bravimex.hub.library.operation.SignOut;
import bravimex.hub.library.operation.Subscribe;
import bravimex.hub.model.Folio;
import bravimex.hub.model.FolioFactory;
import bravimex.hub.model.PropertyChange;
import bravimex.hub.model.Subscription;
import bravimex.hub.persistence.PersistenceManager;
import bravimex.hub.purchasing.PurchasingService;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.signal.collection.SignalingHashMap;
import bravimex.hub.signal.collection.SignalingMap;
import bravimex.hub.utils.AssetUtils;
import bravimex.hub.utils.ModificationKey;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The LibraryModel represents the entire model of the current user's content library
 * The LibraryModel tracks all Folios and Subscriptions and handles the status of
 * current LibraryOperations
 * 
 * The LibraryModel is also responsible for the persistence of the library of Folios and Subscriptions
 * (Folio persistence is handled by the individual Folios themselves)
 */
@Singleton
public class LibraryModel implements OperationOwner
{
	/**
	 * Identity is all that counts: validateKey compares references, and operationComplete replaces
	 * this key, so a key handed out earlier stops working.
	 */
	protected ModificationKey _modificationKey = new ModificationKey();
	
	protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
	
	/**
	 * At most one state-changing operation exists at a time; registerOperation enforces this and
	 * operationComplete clears it.
	 */
	protected Operation<?> _currentStateChangingOperation = null;
	
	/**
	 * Guards one-time loading and is also the lock for it. The flag is set before the load runs,
	 * so a failed load is never retried.
	 */
	private AtomicBoolean _haveLoadedFolios = new AtomicBoolean(false);
	
	protected AtomicBoolean _haveLoadedSubscriptions = new AtomicBoolean(false);
	
	/**
	 * The map of all Folios tracked by the library
	 * PLEASE NOTE The _folios field is not populated when the object is created. The Folios list is only populated when the getFolios() accessors are invoked
	 */
	private final SignalingHashMap<String, Folio> _folios = new SignalingHashMap<String, Folio>();
	
	private final SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _subscriptions 
											= new SignalingHashMap<Subscription.SubscriptionHashKey, Subscription>();
	
	private String _serverLastModifiedDate = null;

	private Subscription _activeSubscription = null;
	
	/**
	 * Runs once, after a cancelled LibraryUpdate is removed, to start the sign-out that signOut
	 * deferred.
	 */
	private final Signal.Handler<Operation<Void>> _chainedSignOutHandler = new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch(Operation<Void> operation) {
			_signOut();
		}
	};
	
	private final Signal.Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler 
											= new Signal.Handler<List<PropertyChange<Subscription>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<Subscription>> changes) {
			for ( PropertyChange<Subscription> change : changes )
			{
				// Only an endDate change can change which Subscription is active. Each such change
				// in the list triggers a fresh scan.
				if ( change.getPropertyName().equals("endDate") )
				{
					refreshIsCurrentlySubscribed();
				}
			}
		}
	};
	
	private final Signal.Handler<Boolean> _authenticationChangedHandler = new Signal.Handler<Boolean>() 
	{

		@Override
		public void onDispatch(Boolean value) {
			boolean isAuthenticated = value.booleanValue();
			// The old value is taken to be the opposite of the new one. The provider's signal does
			// not supply it.
			_changedSignal.dispatch(PropertyChange.createList(LibraryModel.this, "isSignedIn", !isAuthenticated,
					isAuthenticated));
		}
		
	};
	
	private final SignalFactory.SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;
	
	@Inject
	PersistenceManager _persistenceManager;
	
	@Inject
	OperationFactory _operationFactory;

	@Inject
	BackgroundExecutor _executor;
	
	@Inject
	SignalFactory _signalFactory;
	
	@Inject
	FolioFactory _folioFactory;
	
	@Inject
	AssetUtils _assetUtils;
	
	@Inject
	SettingsService _settingsService;
	
	final AuthenticationProvider _authenticationProvider;
	
	@Inject
	public LibraryModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider)
	{
		_changedSignal = signalFactory.createSignal();
		_authenticationProvider = authenticationProvider;
		
		// The handler is registered here and never removed, so authentication changes are
		// forwarded for as long as this model exists.
		_authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
	}
	
	/**
	 * Gets the Folio objects tracked by the library
	 * @return A map of Folio objects keyed by their id
	 */
	public SignalingMap<String, Folio> getFolios()
	{
		SignalingHashMap<String, Folio> result;
		try {
			// _getFolios catches its own database errors, so this fallback hands back the map in
			// whatever state it is in.
			result = _getFolios();
		} catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
			result = _folios;
		}
		return result;
	}
	
	private SignalingHashMap<String, Folio> _getFolios() throws SQLException
	{
		synchronized ( _haveLoadedFolios )
		{
			// Lock order is the flag first, then this. Later calls skip the load because getAndSet
			// returns true.
			if ( _haveLoadedFolios.getAndSet(true) == false )
			{
				synchronized ( this )
				{
					try {
						for ( Folio folio : Folio.getDao() )
						{
							// Only Folios marked to persist or with an installed version above -1
							// are kept. The rest are deleted from the database instead of being
							// tracked.
							if ( folio.shouldPersist() || (folio.getInstalledVersion() > -1) )
							{
								// Add the folio to the _folios map
								_folios.put(folio.getId(), folio);
							} else
							{
								folio.unpersist();
							}
						}
					} catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
					}
				}
			}
		}
		return _folios;
	}
	
	/**
	 * Gets the map of all Subscriptions to understand what the user is entitled to
	 * @return The list of Subscriptions for the user
	 */
	public SignalingMap<Subscription.SubscriptionHashKey, Subscription> getSubscriptions()
	{
		return _getSubscriptions();
	}
	
	private SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _getSubscriptions()
	{
		synchronized ( _haveLoadedSubscriptions )
		{
			if ( _haveLoadedSubscriptions.getAndSet(true) == false )
			{
				try {
					synchronized (this)
					{
						for ( Subscription subscription : Subscription.getDao() )
						{
							_subscriptions.put(subscription.getHashKey(), subscription);
						}
						// This nested call to _getSubscriptions returns at once. The flag is
						// already true, and this thread already holds both locks.
						refreshIsCurrentlySubscribed();
					}

				} catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
				}
			}
		}
		return _subscriptions;
	}
	
	/**
	 * Retrieve the Signal that will be dispatched whenever an observable property of the LibraryModel changes
	 * @return The Signal that will be dispatched on changes
	 */
	public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal() { return _changedSignal; }
	
	/**
	 * Allow Library Operations to add Folio entries
	 * @param modificationKey	The modification key from the owning Operation
	 * @param folios			The Folio objects to add
	 */
	public void addFolios(ModificationKey modificationKey, List<Folio> folios)
	{
		// Do not have the modificationKey
		if ( validateKey(modificationKey) == false )
		{
			// Only the operation currently holding the key may add. Nothing is changed when the
			// check fails.
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		try {
			// The map is built outside the lock to keep the locked section short. For duplicate
			// ids, the later Folio in the list wins, and it also replaces any tracked Folio with
			// that id.
			Map<String, Folio> foliosMap = new HashMap<String, Folio>();
			for ( Folio folio : folios )
			{
				foliosMap.put(folio.getId(), folio);
			}
			SignalingHashMap<String, Folio> existingFoliosMap = _getFolios();
			synchronized(this)
			{
				existingFoliosMap.putAll(foliosMap);
			}
		} catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
		}

	}
	
	/**
	 * Allow Library Operations to remove Folio entries
	 * @param modificationKey	The modification key from the owning Operation, or one accepted by every given Folio
	 * @param folios			The Folio objects to remove
	 */
	public void removeFolios(ModificationKey modificationKey, List<Folio> folios)
	{
		// Do not have the modificationKey
		if ( validateKey(modificationKey) == false )
		{
			// A foreign key is still accepted if every given Folio validates it. With an empty
			// list nothing can vouch for the key, so it throws.
			boolean modified = false;
			for ( Folio folio : folios )
			{
				modified = folio.validateKey(modificationKey);
				if ( modified == false )
				{
					break;
				}
			}
			if ( modified == false )
			{
				throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
			}
		}
		
		try {
			List<String> folioIds = new ArrayList<String>();
			for ( Folio folio : folios )
			{
				folioIds.add(folio.getId());
			}
			SignalingHashMap<String, Folio> existingFoliosMap = _getFolios();
			synchronized(this)
			{
				existingFoliosMap.removeAll(folioIds);
			}
		} catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
		}

	}
	
	/**
	 * Allow the LibraryModel to update the Subscriptions entries
	 * @param modificationKey	The modification key from the LibraryModel itself
	 * @param subscriptions		The Subscription objects to add
	 */
	public void addSubscriptions(ModificationKey modificationKey, List<Subscription> subscriptions)
	{
		// Do not have the modificationKey
		if ( validateKey(modificationKey) == false )
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		Map<Subscription.SubscriptionHashKey, Subscription> subscriptionMap = new HashMap<Subscription.SubscriptionHashKey, Subscription>();
		for ( Subscription subscription : subscriptions )
		{
			subscriptionMap.put(subscription.getHashKey(), subscription);
		}
		SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> existingSubscriptionsMap = _getSubscriptions();
		// The active subscription is recomputed after every change so isCurrentlySubscribed and
		// its signal stay in step with the map.
		synchronized ( this )
		{
			existingSubscriptionsMap.putAll(subscriptionMap);
			refreshIsCurrentlySubscribed();
		}
	}
	
	/**
	 * Allow Library Operations to remove Subscriptions entries
	 * @param modificationKey	The modification key from the LibraryModel itself
	 * @param subscriptions		The Subscription objects to remove
	 */
	public void removeSubscriptions(ModificationKey modificationKey, List<Subscription> subscriptions)
	{
		// Do not have the modificationKey
		if ( validateKey(modificationKey) == false )
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		List<Subscription.SubscriptionHashKey> subscriptionsKeyList = new ArrayList<Subscription.SubscriptionHashKey>();
		for ( Subscription subscription : subscriptions )
		{
			subscriptionsKeyList.add(subscription.getHashKey());
		}
		SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> existingSubscriptionsMap = _getSubscriptions();
		synchronized ( this )
		{
			existingSubscriptionsMap.removeAll(subscriptionsKeyList);
			refreshIsCurrentlySubscribed();
		}

	}
	
	/**
	 * The update method is called to "refresh" the LibraryModel state
	 * It returns a running LibraryUpdate Operation that has already been started
	 * @return	The LibraryUpdate Operation if it was successfully started
	 */
	public LibraryUpdate update()
	{
		// Check to see if there are any current StateChanging operations
		if ( getCurrentStateChangingOperation() == null )
		{
			LibraryUpdate operation = _operationFactory.createUpdate(this);
			try {
				operation.start(_executor);
				return operation;
			} catch (Operation.DoubleStartException e) {
				DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
			}
		}
		return null;
	}

	/**
	 * The signIn method is called to attempt to authenticate
	 * @param username	The user's username
	 * @param password	The user's password
	 * @return	Returns the SignIn Operation
	 */
	public SignIn signIn(String username, String password)
	{
		// Check to see if there are any current StateChanging operations
		if ( getCurrentStateChangingOperation() == null )
		{
			// Passing null as the third argument is what this call relies on for sign-in.
			SignIn operation = _operationFactory.createSignIn(username, password, null);
			try {
				operation.start(_executor);
				return operation;
			} catch (Operation.DoubleStartException e) {
				DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
			}
		}
		return null;
	}
	
	/**
	 * The signOut method is called to start a SignOut operation
	 * @return	Returns the SignOut operation, or null if it has been chained after a running update
	 */
	public SignOut signOut()
	{
		SignOut operation;		
		Operation<?> runningOperation = getCurrentStateChangingOperation();
		
		// If there's not an operation running, just sign out immediately
		if ( runningOperation == null )
		{
			operation = _signOut();
		}
		// There's an operation; if it's an update we should cancel it and THEN sign out
		else
		{
			// Only a running LibraryUpdate is cancelled and followed by a sign-out. For any other
			// running operation the request is dropped, and null is returned in both cases.
			if ( runningOperation instanceof LibraryUpdate )
			{
				// Chained signOut events
				LibraryUpdate update = (LibraryUpdate)runningOperation;
				// addOnce is registered before cancel so the removal cannot be missed. _signOut
				// later re-checks that no state-changing operation remains.
				update.getRemovedSignal().addOnce(_chainedSignOutHandler);
				update.cancel();
			}
			operation = null;
		}
		return operation;
	}
	
	private SignOut _signOut()
	{
		// Check to see if there are any current StateChanging operations
		if ( getCurrentStateChangingOperation() == null ) {
			SignOut operation = _operationFactory.createSignOut();
			try {
				operation.start(_executor);
				return operation;
			} catch (Operation.DoubleStartException e) {
				DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
			}
		}
		return null;
	}
	
	/**
	 * Starts a Subscribe operation if no StateChanging Operation is running
	 * @param developerPayload	The payload passed to the Subscribe operation
	 * @param responseHandler	The purchase response passed to the Subscribe operation
	 * @return	The Subscribe operation, or null if another StateChanging Operation is running
	 */
	public Subscribe subscribe(String developerPayload, PurchasingService.PurchaseResponse responseHandler)
	{
		Subscribe operation = null;
		if ( getCurrentStateChangingOperation() == null ) 
		{
			// Unlike the other starters, the operation is returned even when start throws a double
			// start.
			operation = _operationFactory.createSubscribe(this, developerPayload, responseHandler);
			try {
				operation.start(_executor);
			} catch (Operation.DoubleStartException e) {
				DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
			}
		}
		return operation;
	}
	
	/**
	 * Validate the given ModificationKey
	 * @param modificationKey The ModificationKey to validate
	 * @return true if the ModificationKey is valid
	 */
	public synchronized boolean validateKey(ModificationKey modificationKey)
	{
		return modificationKey == _modificationKey;
	}
	
	/**
	 * Retrieves the StateChanging Operation (if one is set)
	 * @return The StateChanging Operation or null if there's no StateChanging Operations
	 */
	public synchronized Operation<?> getCurrentStateChangingOperation()
	{
		return _currentStateChangingOperation;
	}

	/**
	 * Allows the LibraryModel to manage and track all ongoing operations
	 * Any StateChanging Operation that attempts to register when there's already a StateChanging Operation will throw an IllegalArgumentException
	 */
	@Override
	public synchronized void registerOperation(Operation<?> operation)
	{
		List<PropertyChange<LibraryModel>> changedList = null;
		if ( operation.isStateChanging() )
		{
			// The check and the assignment share this method's lock, so two state-changing
			// operations cannot both register.
			if ( _currentStateChangingOperation != null )
			{
				throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
			}
			_currentStateChangingOperation = operation;
			// Only the state-changing operation receives the key. Other operations are tracked but
			// cannot modify the model.
			_currentStateChangingOperation.provideKey(_modificationKey);
			changedList = PropertyChange.createList(this, "currentStateChangingOperation", null, _currentStateChangingOperation);
		}
		
		_currentOperations.put(operation.getId(), operation);
		
		if ( changedList != null )
		{
			// The signal fires after the operation is in _currentOperations, and it fires while
			// this lock is still held.
			_changedSignal.dispatch(changedList);
		}
	}

	/**
	 * Removes the completed operation from the operations list
	 * A new ModificationKey is generated when the StateChanging Operation is removed
	 */
	@Override
	public synchronized void operationComplete(Operation<?> operation) {
		_currentOperations.remove(operation.getId());
		if ( _currentStateChangingOperation == operation )
		{
			_currentStateChangingOperation = null;
			// A fresh key is created here, so the finished operation's key fails validateKey from
			// now on.
			_modificationKey = new ModificationKey();
			List<PropertyChange<LibraryModel>> changedList = PropertyChange.createList(this, 
					"currentStateChangingOperation", operation, null);
			_changedSignal.dispatch(changedList);
		}
	}
	
	public synchronized String getServerLastModifiedDate()
	{
		return _serverLastModifiedDate;
	}
	
	public void setServerLastModifiedDate(ModificationKey modificationKey, String serverLastModifiedDate)
	{
		// Do not have the modificationKey
		if ( validateKey(modificationKey) == false )
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		synchronized ( this )
		{
			_serverLastModifiedDate = serverLastModifiedDate;
		}
	}
	
	public boolean isSignedIn()
	{
		return _authenticationProvider.isAuthenticated();
	}
	
	public boolean isCurrentlySubscribed()
	{
		// Asking this forces the lazy subscription load, which also sets _activeSubscription.
		if ( _haveLoadedSubscriptions.get() == false )
		{
			_getSubscriptions();
		}
		return _activeSubscription != null;
	}
	
	private void refreshIsCurrentlySubscribed()
	{	
		// Loading is done first, outside the lock, before the scan.
		SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptions = _getSubscriptions();
		boolean signalDispatchNeeded = false;
		boolean newValue = false;
		synchronized ( this )
		{
			boolean foundActive = false;
			// The first subscription without an end date is the active one
			for ( Subscription subscription : subscriptions.values() )
			{
				if ( subscription.getEndDate() == null )
				{
					foundActive = true;
					if ( _activeSubscription != subscription )
					{
						newValue = true;
						signalDispatchNeeded = _activeSubscription == null;
						if ( _activeSubscription != null )
						{
							// The endDate listener is moved so that only the active subscription
							// is watched.
							_activeSubscription.getChangedSignal().remove(_subscriptionChangedHandler);
						}
						_activeSubscription = subscription;
						_activeSubscription.getChangedSignal().add(_subscriptionChangedHandler);
					}
					break;
				}
			}
			
			if ( foundActive == false && _activeSubscription != null )
			{
				signalDispatchNeeded = true;
				newValue = false;
				_activeSubscription.getChangedSignal().remove(_subscriptionChangedHandler);
				_activeSubscription = null;
			}
		}
		
		// Dispatching after the lock is released keeps listeners from running while this monitor
		// is held.
		if ( signalDispatchNeeded )
		{
			_changedSignal.dispatch(PropertyChange.createList(this, "isCurrentlySubscribed", !newValue, newValue));
		}
	}

	/**
	 * Persists all Subscriptions and Folios to the database
	 */
	public void persist()
	{
		try {
			// Subscriptions are persisted before Folios. Any SQLException stops the remaining
			// writes.
			SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptions = _getSubscriptions();
			SignalingHashMap<String, Folio> folios = _getFolios();
			List<Subscription> subscriptionList;
			List<Folio> folioList;
			synchronized ( this )
			{
				subscriptionList = new ArrayList<Subscription>(subscriptions.values());
				folioList = new ArrayList<Folio>(folios.values());
			}
			for ( Subscription subscription : subscriptionList )
			{
				subscription.persist();
			}
			for ( Folio folio : folioList )
			{
				folio.persist();
			}
		} catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist LibraryModel state to database");
		}

	}
}
