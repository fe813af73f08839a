package bravimex.hub.model;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.model.vo.SectionDescriptor;
import bravimex.hub.model.vo.SectionInstallationDescriptor;
import bravimex.hub.persistence.PersistenceManager;
import bravimex.hub.signal.collection.SignalingHashMap;
import bravimex.hub.signal.collection.SignalingMap;
import bravimex.hub.utils.ModificationKey;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

////////////////////////////////////////////////////////////////////////////////
///
/// Sections belong to a Folio and can have many parts, typically Articles
/// or other FolioParts.
/// 
////////////////////////////////////////////////////////////////////////////////
@DatabaseTable
public class Section extends ContentImpl<Section>
                     implements PartGroup<Section>, Comparable<Section> {
	
	@Inject
	static PersistenceManager _persistenceManager;
	/**
	 * Created on the first getDao call from the static PersistenceManager, so static injection
	 * must have run before any DAO access.
	 */
	static Dao<Section, String> _dao = null;
	public static Dao<Section, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Section.class);
		}
		return _dao;
	}

	/**
	 * The name and the folioId column form a unique pair, so one folio cannot hold two sections
	 * with the same name.
	 */
	@DatabaseField(columnName = "name", uniqueCombo = true)
	private String _name = null;
	@DatabaseField(columnName = "landscapePreview")
	private String _landscapePreview = null;
	@DatabaseField(columnName = "portraitPreview")
	private String _portraitPreview = null;

	/** Default constructor required by ORMLite */
	/* package */ Section() {}
	
	/** Construct a section from a descriptor and existing folio */
	/* package */ Section(SectionDescriptor descriptor, Folio folio) {
		super(NEW_INSTANCE);
		
		_folio = folio;
		_name = descriptor.name;
		_currentServerVersion = descriptor.serverVersion;
		
		// A section built from a descriptor is new, so there is nothing stored to load. Marking
		// both flags stops _getPartsMap and _getFolio from querying and from replacing the folio
		// passed in.
		_haveLoadedParts.set(true);
		_haveLoadedFolio.set(true);
	}
	
	/** Called automatically by DAO to add the section to the cache. **/
	@Override
	public void postConstruct() {
		addToCache(Section.class);
		super.postConstruct();
	}
	
	// ----------------------------------------------------------
	// Parts
	// ----------------------------------------------------------
	private AtomicBoolean _haveLoadedParts= new AtomicBoolean(false);
	/**
	 * Final, so getPartsMap always hands out the same map object. It is filled lazily by
	 * _getPartsMap.
	 */
	private final SignalingHashMap<String, FolioPart<?>> _partsMap =
						new SignalingHashMap<String, FolioPart<?>>();
	// -1 means no article index is known yet
	private int _lowestArticleIndex = -1; 
	
	/** Add a part to the section. Must be called within a valid write lock 
	 *  Note: Ideally we only want the Folio class to call this. */
	/* package */ void addPart(FolioPart<?> part) {
		_writeLock.lock();
		try {
			// Going through _getPartsMap loads stored parts first, so the lowest index covers both
			// stored and added articles.
			_getPartsMap().put(part.getId(), part);
			
			if (part instanceof Article) {
				int articleIndex = ((Article)part).getIndex();
				// -1 means unset, so the first article always sets the value. Indices 5 then 2
				// leave 2, and a later 7 still leaves 2.
				if (_lowestArticleIndex == -1 ||
					articleIndex < _lowestArticleIndex) {
					_lowestArticleIndex = articleIndex;
				}
			}
		} finally {
			_writeLock.unlock();
		}
	}
	
	/** Remove the given part from the section. Must be called within a valid
	 *  write lock. */
	/* package */ boolean removePart(FolioPart<?> part) {
		_writeLock.lock();
		try {
			// False when no part with this id was present.
			FolioPart<?> removed = _getPartsMap().remove(part.getId());
			if (removed instanceof Article &&
				((Article)removed).getIndex() == _lowestArticleIndex) {
				_lowestArticleIndex = -1;
				for (FolioPart<?> remaining : _partsMap.values()) {
					if (remaining instanceof Article) {
						int articleIndex = ((Article)remaining).getIndex();
						if (_lowestArticleIndex == -1 || articleIndex < _lowestArticleIndex) {
							_lowestArticleIndex = articleIndex;
						}
					}
				}
			}
			return (removed != null);
		} finally {
			_writeLock.unlock();
		}
	}
	
	// ----------------------------------------------------------
	// Mutators
	// ----------------------------------------------------------
	public boolean updateWith(ModificationKey modificationKey, SectionDescriptor descriptor) {
		boolean hasChangeOccurred = false;
		if (!(validateKey(modificationKey))) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		_writeLock.lock();
		List<PropertyChange<Section>> changes = new ArrayList<PropertyChange<Section>>();
		// Calculated values are captured before any field changes so getCalculatedChanges can
		// compare against them.
		Queue<Object> beforeChanges = getCalculatedPropertyValues();
		try {
			// -----------------------------------
			// 1) Validate input
			// -----------------------------------
			if (!(_name.equals(descriptor.name))) {
				throw new IllegalArgumentException("A Section cannot be updated with an SectionDescriptor that has a different name");
			}
			
			// -----------------------------------
			// 2) Check for changes
			// -----------------------------------
			if ((descriptor.serverVersion != null) && (_currentServerVersion != descriptor.serverVersion)) {
				changes.add(new PropertyChange<Section>(this, "currentServerVersion", _currentServerVersion, descriptor.serverVersion));
				_currentServerVersion = descriptor.serverVersion;
			}

			// -----------------------------------
			// 3) Mark as not persisted if there were changes
			// -----------------------------------
			if (!(changes.isEmpty())) {
				_persisted.set(false);
				// items which automatically get calculated as part of being modified:
				changes.addAll(getCalculatedChanges(beforeChanges));
				hasChangeOccurred = true;
			}

			return hasChangeOccurred;
		} finally {
			_writeLock.unlock();
			
			// Notify observers after the lock is released
			if (!changes.isEmpty()) {
				// Observers run without this section's lock held, so they may call back into it.
				_changedSignal.dispatch(changes);
			}
		}
	}
	
	/**
	 * Variant of updateWith(...) which updates the installation related values of the
	 * section as well.
	 */
	public boolean updateInstallationWith(ModificationKey modificationKey, SectionInstallationDescriptor descriptor) {
		
		boolean hasChangeOccurred = true;
		
		if (!(validateKey(modificationKey))) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		if (descriptor == null) {
			throw new IllegalArgumentException("Input parameter can not be null");
		}
		
		// updateWith checks the key again, checks the name and signals the server version change.
		// The installation fields below are changed without sending any change signal.
		hasChangeOccurred = updateWith(modificationKey, descriptor);
		
		_writeLock.lock();
		try {
			// -----------------------------------
			// 2) Check for changes
			// -----------------------------------
			if ((descriptor.installedVersion != null) && (_installedVersion != descriptor.installedVersion)) {
				_installedVersion = descriptor.installedVersion;
				_persisted.set(false);
				hasChangeOccurred = true;
			}
			if ((descriptor.localStorageId != null) && !descriptor.localStorageId.equals(_localStorageId)) {
				_localStorageId = descriptor.localStorageId;
				_persisted.set(false);
				hasChangeOccurred = true;
			}
			if((descriptor.isInstalled != null) && (_isInstalled != descriptor.isInstalled)) {
				_isInstalled = descriptor.isInstalled;
				_persisted.set(false);
				hasChangeOccurred = true;
			}
		} finally {
			_writeLock.unlock();
		}
		
		return hasChangeOccurred;
	}
	
	// ----------------------------------------------------------
	// Descriptor
	// ----------------------------------------------------------
	/**
	 * Creates and returns a new SectionInstallationDescriptor which describes
	 * the installation state of this section.
	 * 
	 * @return SectionInstallationDescriptor for this section object
	 * @throws IllegalArgumentException if it is not in a valid state
	 */
	public SectionInstallationDescriptor createSectionInstallationDescriptor() {
		SectionInstallationDescriptor descriptor = null;
		
		_readLock.lock();
		try {
			// updateWith matches descriptors by name, so a descriptor without one could not be
			// applied.
			if (_name == null) {
				throw new IllegalArgumentException("Invalid section becasue it's name is null");
			}
			
			descriptor = new SectionInstallationDescriptor();
			descriptor.name = this._name;
			descriptor.serverVersion = this._currentServerVersion;
			descriptor.installedVersion = this._installedVersion;
			descriptor.isInstalled = this._isInstalled;
			descriptor.localStorageId = this._localStorageId;
		} finally {
			_readLock.unlock();
		}
		
		return descriptor;
	}
	
	// ----------------------------------------------------------
	// Getters
	// ----------------------------------------------------------
	/** Return the name of this section */
	public String getName() {
		_readLock.lock();
		try {
			return _name;
		} finally {
			_readLock.unlock();
		}		
	}
	
	/** Return a signalable map of parts, keyed by id */
	public SignalingMap<String, FolioPart<?>> getPartsMap() {
		return _getPartsMap();
	}
	
	private SignalingHashMap<String, FolioPart<?>> _getPartsMap() {
		// Only one thread loads the parts. getAndSet marks the load as done before the queries
		// run; after a database error the flag is reset, so a later call loads the parts again.
		Folio folio = _getFolio();
		synchronized (_haveLoadedParts) {
			if (!_haveLoadedParts.getAndSet(true)) {
				try {
					// Load from Article table
					Dao<Article, String> articleDao = Article.getDao();
					// Parts are matched on both section and folio. The folio is fetched before
					// the monitor is taken.
					List<Article> articles = articleDao.queryBuilder()
														.where().eq("section", this)
														.and().eq("folioId", folio)
														.query();
					for (Article article : articles) {
						_partsMap.put(article.getId(), article);
						if (_lowestArticleIndex == -1 ||
							article.getIndex() < _lowestArticleIndex) {
							_lowestArticleIndex = article.getIndex();
						}
					}
					
					// Load other FolioParts
					Dao<OtherFolioPart, String> otherFolioPartDao = OtherFolioPart.getDao();
					List<OtherFolioPart> otherFolioParts = otherFolioPartDao.queryBuilder()
															.where().eq("section", this)
															.and().eq("folioId", folio)
															.query();
					for (OtherFolioPart folioPart : otherFolioParts) {
						_partsMap.put(folioPart.getId(), folioPart);
					}					
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
					_haveLoadedParts.set(false);
				}
			}
		}
		
		_readLock.lock();
		try {
			return _partsMap;
		} finally {
			_readLock.unlock();
		}
	}
	
	/** Gets the size in bytes of this section (total of all the sizes of all the parts in this section) */
	@Override
	public long getDownloadSize() {
		long size = 0;
		
		// Note this call ensures that the _partsMap has the
		// most up to date data from the database -- if it
		// hasen't been retrieved already
		Collection<FolioPart<?>> parts = 
			_getPartsMap().values();
		
		_readLock.lock();
		try {
			for (FolioPart<?> part : parts) {
				size += part.getDownloadSize();
			}
		} finally {
			_readLock.unlock();
		}
		
		return size;
	}
	
	
	// ----------------------------------------------------------
	// Folio
	// ----------------------------------------------------------
	@DatabaseField(columnName = "folioId", foreign = true, uniqueCombo = true)
	private Folio _folio = null;
	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
	
	/** Return the folio associated with this section */
	public Folio getFolio() {
		return _getFolio();
	}
	
	protected Folio _getFolio() {
		synchronized (_haveLoadedFolio) {
			if (!_haveLoadedFolio.getAndSet(true)) {
				try {
					// Note that we cannot use the stored _folio generally
					// because it may not have been hyrdated.
					_folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
				}
			}
		}
		
		_readLock.lock();
		try {
			return _folio;
		} finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * Passing a folio in to this class does not add it to the Folio's part list
	 * (It only sets the reference to the folio)
	 */
	public void associateFolio(Folio folio) {
		// This takes no lock and does not reset _haveLoadedFolio. If the folio has not been loaded
		// yet, a later getFolio replaces it with the row fetched by this folio's storage id.
		_folio = folio;
	}
	
	
	
	// ----------------------------------------------------------
	// Whether instance allows update
	// ----------------------------------------------------------
	@Override
	public boolean canUpdate() {
		_readLock.lock();
		try {
			// Don't allow updating if no new state changing operation is allowed
			if (!(isNewStateChangingOperationAllowed())) {
				return false;
			}
			
			Collection<FolioPart<?>> parts = 
				_getPartsMap().values();
			
			// The section can update if any of its parts can update
			for (FolioPart<?> part : parts) {
				if (part.canUpdate()) {
					return true;
				}
			}
			
			return false;
		} finally {
			_readLock.unlock();
		}
	}
	
	
	// ----------------------------------------------------------
	// Utility
	// ----------------------------------------------------------
	/**
	 * Comparator so that sections can be sorted based on
	 * their article index. */
	@Override
	public int compareTo(Section rhs) {
		int retval = 0;
		
		// Sections with a known article index sort before sections without one, and two without
		// one compare equal. For example, 3 vs 7 gives -1, 3 vs -1 gives -1, and -1 vs -1 gives 0.
		if ((this._lowestArticleIndex > -1) &&
			(rhs._lowestArticleIndex > -1)) {
			if (_lowestArticleIndex < rhs._lowestArticleIndex) {
				retval = -1;
			} else if (_lowestArticleIndex > rhs._lowestArticleIndex) {
				retval = 1;
			}
		} else if (_lowestArticleIndex > -1) {
			retval = -1;
		} else if (rhs._lowestArticleIndex > -1) {
			retval = 1;
		}
		
		return retval;
	}
	
	/**
	 * Validate that the model key you have is allowed to modify this.
	 * 
	 * The key is valid if it matches the key of this section or the key
	 * of the parent folio.
	 */
	@Override
	public boolean validateKey(ModificationKey modificationKey) {
		boolean isKeyValid = false;
		_readLock.lock();
		try {
			// The parent folio's key is also accepted. This call may load the folio from the
			// database.
			if (super.validateKey(modificationKey) || _getFolio().validateKey(modificationKey)) {
				isKeyValid = true;
			}
		} finally {
			_readLock.unlock();
		}
		return isKeyValid;
	}
	
	@Override
	protected Dao<Section, String> getInternalDao() throws SQLException {
		return getDao();
	}
	
	@Override
	public void persist() throws SQLException {
		// Parts are persisted from a snapshot after the read lock is released, so no part's
		// persist runs under this section's lock.
		ArrayList<FolioPart<?>> copyOfParts = null;
		_readLock.lock();
		try {
			// Persist this section
			super.persist();
			
			// Get copy of parts in case the _partsMap is changed while iterating
			copyOfParts = new ArrayList<FolioPart<?>>(_getPartsMap().size());
			copyOfParts.addAll(_getPartsMap().values());
		} finally{
			_readLock.unlock();
		}
		
		// Persist all FolioParts under this section
		for (FolioPart<?> part : copyOfParts) {
			part.persist();
		}
	}
	
	
	/**
	 * For reading the content of a section.
	 */
	@Override
	public String toString() {
		return "[Section "+getName()+"]";
	}
}
