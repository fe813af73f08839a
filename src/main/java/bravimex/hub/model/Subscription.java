/*
 * Holds one subscription purchase as an ORMLite row with a generated integer id, unique on product
 * id and start date. An object built from a subscription Receipt starts unpersisted, while one
 * built through the no-arg constructor starts persisted. updateWith only ever changes the end
 * date, clears the persisted flag and dispatches the change list on the changed signal.
 * postConstruct must run after injection and before updateWith or getChangedSignal, since it
 * creates that signal from the injected factory and builds the hash key. persist writes through
 * the lazily created static DAO only while the flag is clear.
 */
package bravimex.hub.model;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.persistence.ModelObjectCache;
import bravimex.hub.persistence.Persistable;
import bravimex.hub.persistence.PersistenceManager;
import bravimex.hub.persistence.PostConstruct;
import bravimex.hub.purchasing.Product;
import bravimex.hub.purchasing.Receipt;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.ModificationKey;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * This class represents a single subscription purchase, identified by
 * the productId and startDate.
 */
@DatabaseTable
public class Subscription implements Persistable, PostConstruct {
	
	@Inject
	static PersistenceManager _persistenceManager;
	static Dao<Subscription, Integer> _dao = null;
	/**
	 * The DAO is created on the first call and reused; the static injection must have run first or
	 * _persistenceManager is still null.
	 */
	public static Dao<Subscription, Integer> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Subscription.class, Integer.class);
		}
		return _dao;
	}
	
	/** Auto injected */
	@Inject
	/* package */ LibraryModel _libraryModel;
	
	// -1 means not yet persisted
	@DatabaseField(generatedId = true)
	private int _id = -1;
	/**
	 * Serializes createOrUpdate and delete on this instance so they do not interleave.
	 */
	private final Object _persistenceLock = new Object();
	/** Set if the current object is persisted in the DB */
	protected AtomicBoolean _persisted = new AtomicBoolean(false);
	/**
	 * Lets shouldPostConstruct report false once postConstruct has run, so the cache entry, hash
	 * key and signal are set up only once.
	 */
	private boolean _hasPostConstructed = false;
	
	/** Auto injected */
	@Inject
	/* package */ SignalFactory  _signalFactory;
	
	/* package */ Subscription() {
		// ORMLite fills rows through the no-arg constructor, so such objects count as already
		// stored and persist() skips them until updateWith changes something.
		_persisted.set(true);
	}
	
	/* package */ Subscription(Receipt receipt) {
		// Any other product type is rejected before any field is set.
		if (receipt.type != Product.Type.SUBSCRIPTION) {
			throw new IllegalArgumentException("Subscription receipt needed.");
		}
		
		_productId = receipt.productId;
		_startDate = receipt.subscriptionStartDate;
		_endDate = receipt.subscriptionEndDate;
		// A receipt-built object has no row yet, so the next persist() writes it.
		_persisted.set(false);
	}
	
	/** Called automatically by DAO to add the object to the cache. **/
	@Override
	public void postConstruct() {
		_hasPostConstructed = true;
		
		// note that only objects which are already persisted are put in the cache
		if (_id != -1) {
			// Only rows with a generated id (not -1) are cached, keyed by that id.
			try {
				((ModelObjectCache)getDao().getObjectCache()).silentPut(Subscription.class, _id, this);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding a Subscription to the database cache");
			}
		}
		
		// The key leaves out the end date, so it stays equal after updateWith changes the end
		// date, unlike equals() and hashCode().
		_hashKey = new SubscriptionHashKey(_productId, _startDate);
		
		// Until this runs, getChangedSignal() returns null and updateWith would fail when it tries
		// to dispatch.
		_changedSignal = _signalFactory.createSignal(); 
	}

	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

	// ---------------------------------------
	// Fields
	// ---------------------------------------

	@DatabaseField(columnName = "productId", uniqueCombo = true)
	protected String _productId;
	
	@DatabaseField(columnName = "startDate", uniqueCombo = true)
	protected Date _startDate;
	
	@DatabaseField(columnName = "endDate")
	protected Date _endDate;
	
	
	// ---------------------------------------
	// Versioning
	// ---------------------------------------
	public boolean updateWith(ModificationKey modificationKey, Receipt receipt) {
		// The key is checked before the receipt is read, so an invalid key throws even for an
		// unchanged receipt.
		if (!(validateKey(modificationKey))){
			throw new IllegalArgumentException("You must have a valid modificationKey in order to modify this item");
		}
		boolean dispatchedUpdate = false;
		List<PropertyChange<Subscription>> changes = new ArrayList<PropertyChange<Subscription>>();
		
		// Validate receipt
		if (!(receipt.productId.equals(_productId)) ||
			!(receipt.subscriptionStartDate.equals(_startDate))) {
			// For example, a receipt with the same product id but a different start date throws
			// here.
			throw new IllegalArgumentException("A subscription's productId and startDate cannot change!");
		}
		
		// check for changes
		if ((receipt.subscriptionEndDate != null) && !(receipt.subscriptionEndDate.equals(_endDate))) {
			// A null end date in the receipt leaves the stored one as it is; otherwise the old and
			// new values are recorded.
			changes.add(new PropertyChange<Subscription>(this, "endDate", _endDate, receipt.subscriptionEndDate));
			_endDate = receipt.subscriptionEndDate;
		}
		
		// notify observers
		if (changes.size() > 0) {
			// Set persisted to false
			_persisted.set(false);
			
			// The persisted flag is cleared before dispatch, so a listener that calls persist()
			// writes the new end date.
			_changedSignal.dispatch(changes);
			dispatchedUpdate = true;
		}
		
		// True only when the end date changed.
		return dispatchedUpdate;
	}
	
	// ---------------------------------------
	// Properties
	// ---------------------------------------
	public Date getEndDate() {
		return _endDate;
	}
	
	// ---------------------------------------
	// Signals
	// ---------------------------------------
	private SignalFactory.SignalImpl<List<PropertyChange<Subscription>>> _changedSignal;
	
	public Signal<List<PropertyChange<Subscription>>> getChangedSignal() {
		return _changedSignal;
	}
	

	// ---------------------------------------
	// Utility
	// ---------------------------------------
	@Override
	public String toString() {
		return com.google.common.base.MoreObjects.toStringHelper(this).add("productId", _productId)
										   .add("startDate", _startDate)
										   .add("endDate", _endDate)
										   .toString();
	}
	
	@Override
	public int hashCode() {
		// Uses the same three fields as equals(), keeping equal objects on equal hashes.
		return Objects.hashCode(_productId, _startDate, _endDate);
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean equal = false;
		if (obj instanceof Subscription) {
			Subscription subscription = (Subscription) obj;
			// Comparisons are null-safe; subscriptions differing only in end date are not equal.
			if (Objects.equal(_productId, subscription._productId) &&
				Objects.equal(_startDate, subscription._startDate) &&
				Objects.equal(_endDate, subscription._endDate)) {
				equal = true;
			}
		}
		
		return equal;
	}
	
	
	public void persist() throws SQLException {
		// getAndSet lets only one caller write after each change; later calls return without
		// touching the database.
		if (!(_persisted.getAndSet(true))) {
			synchronized (_persistenceLock) {
				getDao().createOrUpdate(this);
			}
		}
	}
	
	public void unpersist() throws SQLException {
		synchronized (_persistenceLock) {
			getDao().delete(this);
		}
	}
	
	/** 
	 * Validate the key, ensure it matches the LibraryModel's key.
	 */
	public boolean validateKey(ModificationKey modificationKey) {
		// No per-subscription key exists; validity depends entirely on the injected LibraryModel.
		return _libraryModel.validateKey(modificationKey);
	}
	
	// --------------------------------------------
	// Inner Classes
	// --------------------------------------------
	
	public static class SubscriptionHashKey {
		protected final String _productId;
		protected final Date _startDate;
		
		public SubscriptionHashKey(String productId, Date startDate) {
			_productId = productId;
			_startDate = startDate;
		}
		
		@Override
		public int hashCode() {
			// Hashes exactly the two fields equals() compares.
			return Objects.hashCode(_productId, _startDate);
		}
		
		@Override
		public boolean equals(Object obj) {
			boolean equal = false;
			if (obj instanceof SubscriptionHashKey) {
				SubscriptionHashKey key = (SubscriptionHashKey) obj;
				if (Objects.equal(_productId, key._productId) &&
					Objects.equal(_startDate, key._startDate)) {
					equal = true;
				}
			}
			
			return equal;
		}
	}
	
	/**
	 * Null until postConstruct builds it.
	 */
	private SubscriptionHashKey _hashKey;
	public SubscriptionHashKey getHashKey() {
		return _hashKey;
	}
}
