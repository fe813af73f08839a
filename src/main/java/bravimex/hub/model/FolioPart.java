package bravimex.hub.model;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.model.vo.ArticleDescriptor;
import bravimex.hub.model.vo.DownloadPriority;
import bravimex.hub.utils.ModificationKey;

import com.google.common.base.Objects;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

////////////////////////////////////////////////////////////////////////////////
///
/// A downloadable piece of a Folio as its manifest lists it: an Article or
/// another part. Each part is one archive, extracted into its own root, and
/// belongs to one Section of its Folio.
/// 
////////////////////////////////////////////////////////////////////////////////
public abstract class FolioPart<T> extends ContentImpl<T> {

	/** The id the manifest gives the part; the key in the parts maps. */
	@DatabaseField(columnName = "id")
	protected String _id;
	@DatabaseField(columnName = "folioId", foreign = true)
	protected Folio _folio = null;
	@DatabaseField(columnName = "section", foreign = true)
	protected Section _section = null;
	@DatabaseField(columnName = "downloadSize")
	protected long _downloadSize = 0;
	@DatabaseField(columnName = "uncompressedSize")
	protected long _uncompressedSize = 0;
	@DatabaseField(columnName = "md5")
	protected String _md5;
	@DatabaseField(columnName = "downloadPriority")
	protected DownloadPriority _downloadPriority;

	/**
	 * After a database load _folio and _section are only id stubs, replaced by the full rows on
	 * first access. A part built from a descriptor has nothing to load.
	 */
	private final AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
	private final AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);

	/** Default constructor required by ORMLite */
	/* package */ FolioPart() {}

	/**
	 * The subclass applies the rest of the descriptor once its own fields are initialised. A root
	 * in the descriptor (a folio read from storage) is used as is.
	 */
	/* package */ FolioPart(ArticleDescriptor descriptor, Folio folio) {
		super(NEW_INSTANCE);
		_folio = folio;
		_id = descriptor.id;
		_root = descriptor.root;
		_haveLoadedFolio.set(true);
		_haveLoadedSection.set(true);
	}

	// ----------------------------------------------------------
	// Mutators
	// ----------------------------------------------------------
	public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor descriptor) {
		if (!(validateKey(modificationKey))) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		List<PropertyChange<T>> changes = null;
		_writeLock.lock();
		try {
			Queue<Object> beforeChanges = getCalculatedPropertyValues();
			changes = applyDescriptor(descriptor);
			if (!(changes.isEmpty())) {
				_persisted.set(false);
				changes.addAll(getCalculatedChanges(beforeChanges));
			}
		} finally {
			_writeLock.unlock();
			// Observers run without this part's lock held
			if (changes != null && !(changes.isEmpty())) {
				_changedSignal.dispatch(changes);
			}
		}
		return !(changes.isEmpty());
	}

	/**
	 * Copies the non-null fields of the descriptor and returns the changes. Called under the write
	 * lock, or from a constructor.
	 */
	protected List<PropertyChange<T>> applyDescriptor(ArticleDescriptor descriptor) {
		List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
		if (differs(changes, "currentServerVersion", _currentServerVersion, descriptor.serverVersion)) {
			_currentServerVersion = descriptor.serverVersion;
		}
		if (differs(changes, "downloadSize", _downloadSize, descriptor.downloadSize)) {
			_downloadSize = descriptor.downloadSize;
		}
		if (differs(changes, "uncompressedSize", _uncompressedSize, descriptor.uncompressedSize)) {
			_uncompressedSize = descriptor.uncompressedSize;
		}
		if (differs(changes, "md5", _md5, descriptor.md5)) {
			_md5 = descriptor.md5;
		}
		if (differs(changes, "downloadPriority", _downloadPriority, descriptor.downloadPriority)) {
			_downloadPriority = descriptor.downloadPriority;
		}
		if (descriptor.root != null && !(descriptor.root.equals(_root))) {
			_root = descriptor.root;
			_persisted.set(false);
		}
		return changes;
	}

	/** Adds a change when the new value is given and differs; true if the field is to be set. */
	protected boolean differs(List<PropertyChange<T>> changes, String name, Object oldValue, Object newValue) {
		if (newValue == null || Objects.equal(oldValue, newValue)) {
			return false;
		}
		changes.add(new PropertyChange<T>(this, name, oldValue, newValue));
		return true;
	}

	/**
	 * Back to not downloaded: the installed state is cleared and the extracted files and any
	 * partial download are deleted. A root given by the descriptor (no volume) is the folio's own
	 * storage and is left alone.
	 */
	/* package */ void reset(ModificationKey modificationKey) {
		setInstalled(modificationKey, false);
		setInstalledVersion(modificationKey, -1);
		boolean givenRoot;
		_readLock.lock();
		try {
			givenRoot = _root != null && _volumeId == null;
		} finally {
			_readLock.unlock();
		}
		File root = givenRoot ? null : getRoot();
		_writeLock.lock();
		try {
			if (root != null && root.exists()) {
				_fileUtils.recursiveDelete(root, null);
			}
			if (_tempFile != null) {
				_tempFile.delete();
				_tempFile = null;
			}
			if (!givenRoot) {
				_root = null;
				_volumeId = null;
			}
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
	}

	// ----------------------------------------------------------
	// Getters
	// ----------------------------------------------------------
	public String getId() {
		_readLock.lock();
		try {
			return _id;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	public long getDownloadSize() {
		_readLock.lock();
		try {
			return _downloadSize;
		} finally {
			_readLock.unlock();
		}
	}

	public String getMd5() {
		_readLock.lock();
		try {
			return _md5;
		} finally {
			_readLock.unlock();
		}
	}

	public DownloadPriority getDownloadPriority() {
		_readLock.lock();
		try {
			return _downloadPriority;
		} finally {
			_readLock.unlock();
		}
	}

	/** Return the folio this part belongs to */
	public Folio getFolio() {
		synchronized (_haveLoadedFolio) {
			if (!_haveLoadedFolio.getAndSet(true) && _folio != null) {
				try {
					_folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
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

	/** Return the section this part belongs to */
	public Section getSection() {
		synchronized (_haveLoadedSection) {
			if (!_haveLoadedSection.getAndSet(true) && _section != null) {
				try {
					_section = Section.getDao().queryForId(_section.getLocalStorageId());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Database exception when getting section, sectionId = %s", _section.getLocalStorageId());
				}
			}
		}
		_readLock.lock();
		try {
			return _section;
		} finally {
			_readLock.unlock();
		}
	}

	/** Only sets the reference; the Folio adds the part to the section. */
	/* package */ void setSection(Section section) {
		_writeLock.lock();
		try {
			_section = section;
			_haveLoadedSection.set(true);
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * The key is valid if it matches the key of this part or one the folio accepts.
	 */
	@Override
	public boolean validateKey(ModificationKey modificationKey) {
		if (super.validateKey(modificationKey)) {
			return true;
		}
		Folio folio = getFolio();
		return folio != null && folio.validateKey(modificationKey);
	}

	@Override
	public String toString() {
		return "[" + getClass().getSimpleName() + " " + getId() + "]";
	}
}
