package bravimex.hub.model;

import bravimex.hub.MainApplication;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.SupportedOrientations;
import bravimex.hub.foliomodel.TargetDimension;
import bravimex.hub.foliomodel.parser.FolioXmlParserConstants;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.operation.BaseFolioDownload;
import bravimex.hub.library.operation.Operation;
import bravimex.hub.model.vo.ArticleDescriptor;
import bravimex.hub.model.vo.FolioDescriptor;
import bravimex.hub.model.vo.SectionDescriptor;
import bravimex.hub.persistence.PersistenceManager;
import bravimex.hub.signal.ChangeSignalMessage;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.signal.collection.SignalingArrayList;
import bravimex.hub.signal.collection.SignalingHashMap;
import bravimex.hub.signal.collection.SignalingMap;
import bravimex.hub.utils.ModificationKey;
import bravimex.hub.utils.Version;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

////////////////////////////////////////////////////////////////////////////////
///
/// A Folio (an issue) of the library: the store and entitlement details the
/// library shows, and, once its manifest is known, its Sections and their
/// parts. The folio's own key, or the LibraryModel's, may modify it.
/// 
////////////////////////////////////////////////////////////////////////////////
@DatabaseTable
public class Folio extends ContentImpl<Folio> implements PartGroup<Folio> {

	@Inject
	static PersistenceManager _persistenceManager;
	/** Created on the first getDao call, so static injection must have run before. */
	static Dao<Folio, String> _dao = null;
	public static Dao<Folio, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Folio.class);
		}
		return _dao;
	}

	@Inject
	/* package */ FolioFactory _folioFactory;
	@Inject
	/* package */ LibraryModel _libraryModel;

	@DatabaseField(columnName = "id")
	private String _id;
	@DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
	private Version _formatVersion;
	@DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
	private Version _targetViewerVersion;
	@DatabaseField(columnName = "orientation")
	private SupportedOrientations _orientation;
	@DatabaseField(columnName = "isRightBinding")
	private boolean _isRightBinding;
	@DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
	private TargetDimension _targetDimensions;
	@DatabaseField(columnName = "date")
	private Date _date;
	@DatabaseField(columnName = "lastUpdated")
	private Date _lastUpdated;
	@DatabaseField(columnName = "magazineTitle")
	private String _magazineTitle;
	@DatabaseField(columnName = "folioNumber")
	private String _folioNumber;
	@DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
	private String _description;
	@DatabaseField(columnName = "storeDescription", dataType = DataType.LONG_STRING)
	private String _storeDescription;
	/** A non-empty subpath marks a stage (preview) folio */
	@DatabaseField(columnName = "subpath")
	private String _subpath;
	@DatabaseField(columnName = "filter")
	private String _filter;
	@DatabaseField(columnName = "productId")
	private String _productId;
	@DatabaseField(columnName = "issueId")
	private String _issueId;
	@DatabaseField(columnName = "isFree")
	private boolean _isFree;
	@DatabaseField(columnName = "price")
	private String _price;
	@DatabaseField(columnName = "priceAmountMicros")
	private String _priceAmountMicros;
	@DatabaseField(columnName = "priceCurrencyCode")
	private String _priceCurrencyCode;
	/** "free", "receipt", "subscription", "integrator", "promotion", "UNSYNCED" or empty */
	@DatabaseField(columnName = "entitlementType")
	private String _entitlementType;
	/** The entitlement type the folio was downloaded under */
	@DatabaseField(columnName = "downloadEntitlementType")
	private String _downloadEntitlementType;
	@DatabaseField(columnName = "subscriberId")
	private String _subscriberId;
	@DatabaseField(columnName = "subscriberType")
	private String _subscriberType;
	/** The size the server gives until the manifest lists the parts */
	@DatabaseField(columnName = "downloadSize")
	private long _downloadSize = 0;
	@DatabaseField(columnName = "isInstantViewable")
	private boolean _isViewable = false;
	@DatabaseField(columnName = "scrollPosition", dataType = DataType.SERIALIZABLE)
	private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

	/** Set by the folio view when HTML articles fill it; never stored */
	private Dimension _scaleHtmlArticlesToFillDimension = null;

	private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

	/** Default constructor required by ORMLite */
	/* package */ Folio() {}

	/**
	 * Construct a folio from a descriptor. A descriptor that lists articles (a manifest, or a
	 * Folio.xml read from storage) also creates the sections and parts.
	 */
	/* package */ Folio(FolioDescriptor descriptor, FolioFactory folioFactory) {
		super(NEW_INSTANCE);
		_folioFactory = folioFactory;
		_id = descriptor.id;
		_haveLoadedParts.set(true);
		applyDescriptor(modificationKey, descriptor, new ArrayList<Section>());
	}

	/** Called automatically by DAO to add the folio to the cache. **/
	@Override
	public void postConstruct() {
		addToCache(Folio.class);
		super.postConstruct();
		_scrollPositionChangedSignal = _signalFactory.createSignal();
	}

	// ----------------------------------------------------------
	// Sections and parts
	// ----------------------------------------------------------
	private final AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
	/** Sections by name */
	private final SignalingHashMap<String, Section> _sections = new SignalingHashMap<String, Section>();
	/** All parts of all sections, by part id */
	private final SignalingHashMap<String, FolioPart<?>> _partsMap = new SignalingHashMap<String, FolioPart<?>>();
	/** The articles in reading order, so a list position is an article index */
	private final SignalingArrayList<Article> _articles = new SignalingArrayList<Article>();

	/**
	 * Loads the sections, and through them the parts, stored for this folio. Only one thread
	 * loads; after a database error a later call loads them again.
	 */
	private void loadParts() {
		synchronized (_haveLoadedParts) {
			if (!_haveLoadedParts.getAndSet(true)) {
				try {
					for (Section section : Section.getDao().queryForEq("folioId", this)) {
						_sections.put(section.getName(), section);
						for (FolioPart<?> part : section.getPartsMap().values()) {
							addToParts(part);
						}
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
					_haveLoadedParts.set(false);
				}
			}
		}
	}

	private void addToParts(FolioPart<?> part) {
		_partsMap.put(part.getId(), part);
		if (part instanceof Article) {
			Article article = (Article) part;
			int position = 0;
			while (position < _articles.size() && _articles.get(position).getIndex() <= article.getIndex()) {
				position++;
			}
			_articles.add(position, article);
		}
	}

	private void removeFromParts(FolioPart<?> part) {
		_partsMap.remove(part.getId());
		if (part instanceof Article) {
			_articles.remove(part);
		}
	}

	/** Return the sections of this folio, keyed by name */
	public SignalingMap<String, Section> getSections() {
		loadParts();
		_readLock.lock();
		try {
			return _sections;
		} finally {
			_readLock.unlock();
		}
	}

	/** Return all parts of this folio, keyed by part id */
	@Override
	public SignalingMap<String, FolioPart<?>> getPartsMap() {
		loadParts();
		_readLock.lock();
		try {
			return _partsMap;
		} finally {
			_readLock.unlock();
		}
	}

	/** Return the articles in reading order */
	public SignalingArrayList<Article> getArticles() {
		loadParts();
		_readLock.lock();
		try {
			return _articles;
		} finally {
			_readLock.unlock();
		}
	}

	// ----------------------------------------------------------
	// Mutators
	// ----------------------------------------------------------
	/**
	 * Copies the descriptor's non-null fields; the id must match. Sections the manifest adds are
	 * handed to a running download.
	 */
	public boolean updateWith(ModificationKey modificationKey, FolioDescriptor descriptor) {
		if (!(validateKey(modificationKey))) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		List<PropertyChange<Folio>> changes = null;
		List<Section> addedSections = new ArrayList<Section>();
		loadParts();
		_writeLock.lock();
		try {
			if (descriptor.id != null && !(descriptor.id.equals(_id))) {
				throw new IllegalArgumentException("A Folio cannot be updated with a FolioDescriptor that has a different id");
			}
			Queue<Object> beforeChanges = getCalculatedPropertyValues();
			changes = applyDescriptor(modificationKey, descriptor, addedSections);
			if (!(changes.isEmpty())) {
				_persisted.set(false);
				// items which automatically get calculated as part of being modified:
				changes.addAll(getCalculatedChanges(beforeChanges));
			}
		} finally {
			_writeLock.unlock();
			// Notify observers after the lock is released
			if (changes != null && !(changes.isEmpty())) {
				_changedSignal.dispatch(changes);
			}
		}

		Operation<?> operation = getCurrentStateChangingOperation();
		if (operation instanceof BaseFolioDownload) {
			for (Section section : addedSections) {
				((BaseFolioDownload<?>) operation).addSection(section);
			}
		}
		return !(changes.isEmpty()) || !(addedSections.isEmpty());
	}

	/**
	 * Copies the fields and returns the changes; a descriptor that lists articles also brings the
	 * sections and parts in line with it. Called under the write lock, or from a constructor.
	 */
	private List<PropertyChange<Folio>> applyDescriptor(ModificationKey modificationKey,
			FolioDescriptor descriptor, List<Section> addedSections) {
		List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		if (differs(changes, "formatVersion", _formatVersion, descriptor.formatVersion)) {
			_formatVersion = descriptor.formatVersion;
		}
		if (differs(changes, "targetViewerVersion", _targetViewerVersion, descriptor.targetViewerVersion)) {
			_targetViewerVersion = descriptor.targetViewerVersion;
		}
		if (differs(changes, "orientation", _orientation, descriptor.orientation)) {
			_orientation = descriptor.orientation;
		}
		if (differs(changes, "isRightBinding", _isRightBinding, descriptor.isRightBinding)) {
			_isRightBinding = safeAssign(descriptor.isRightBinding);
		}
		if (differs(changes, "targetDimensions", _targetDimensions, descriptor.targetDimensions)) {
			_targetDimensions = descriptor.targetDimensions;
		}
		if (differs(changes, "date", _date, descriptor.date)) {
			_date = descriptor.date;
		}
		if (differs(changes, "lastUpdated", _lastUpdated, descriptor.lastUpdated)) {
			_lastUpdated = descriptor.lastUpdated;
		}
		if (differs(changes, "magazineTitle", _magazineTitle, descriptor.magazineTitle)) {
			_magazineTitle = descriptor.magazineTitle;
		}
		if (differs(changes, "folioNumber", _folioNumber, descriptor.folioNumber)) {
			_folioNumber = descriptor.folioNumber;
		}
		if (differs(changes, "description", _description, descriptor.description)) {
			_description = descriptor.description;
		}
		if (differs(changes, "storeDescription", _storeDescription, descriptor.storeDescription)) {
			_storeDescription = descriptor.storeDescription;
		}
		if (differs(changes, "subpath", _subpath, descriptor.subpath)) {
			_subpath = descriptor.subpath;
		}
		if (differs(changes, "filter", _filter, descriptor.filter)) {
			_filter = descriptor.filter;
		}
		if (differs(changes, "productId", _productId, descriptor.productId)) {
			_productId = descriptor.productId;
		}
		if (differs(changes, "issueId", _issueId, descriptor.issueId)) {
			_issueId = descriptor.issueId;
		}
		if (differs(changes, "isFree", _isFree, descriptor.isFree)) {
			_isFree = safeAssign(descriptor.isFree);
		}
		if (differs(changes, "price", _price, descriptor.price)) {
			_price = descriptor.price;
		}
		if (differs(changes, "priceAmountMicros", _priceAmountMicros, descriptor.priceAmountMicros)) {
			_priceAmountMicros = descriptor.priceAmountMicros;
		}
		if (differs(changes, "priceCurrencyCode", _priceCurrencyCode, descriptor.priceCurrencyCode)) {
			_priceCurrencyCode = descriptor.priceCurrencyCode;
		}
		if (differs(changes, "entitlementType", _entitlementType, descriptor.entitlementType)) {
			_entitlementType = descriptor.entitlementType;
		}
		if (differs(changes, "subscriberId", _subscriberId, descriptor.subscriberId)) {
			_subscriberId = descriptor.subscriberId;
		}
		if (differs(changes, "subscriberType", _subscriberType, descriptor.subscriberType)) {
			_subscriberType = descriptor.subscriberType;
		}
		if (differs(changes, "currentServerVersion", _currentServerVersion, descriptor.serverVersion)) {
			_currentServerVersion = descriptor.serverVersion;
		}
		if (differs(changes, "downloadSize", _downloadSize, descriptor.downloadSize)) {
			_downloadSize = descriptor.downloadSize;
		}
		if (descriptor.root != null && !(descriptor.root.equals(_root))) {
			_root = descriptor.root;
		}
		if (!(descriptor.articleDescriptors.isEmpty())) {
			applyManifest(modificationKey, descriptor, addedSections);
		}
		return changes;
	}

	/**
	 * Creates the sections and parts the manifest lists, updates those that exist and drops the
	 * parts it no longer lists. Without section descriptors the sections are named by the
	 * articles; an entry without an index is not an article.
	 */
	private void applyManifest(ModificationKey modificationKey, FolioDescriptor descriptor,
			List<Section> addedSections) {
		Map<String, SectionDescriptor> sectionDescriptors = new LinkedHashMap<String, SectionDescriptor>();
		for (SectionDescriptor given : descriptor.sectionDescriptors) {
			SectionDescriptor sectionDescriptor = new SectionDescriptor();
			sectionDescriptor.name = Strings.nullToEmpty(given.name);
			sectionDescriptor.serverVersion = given.serverVersion;
			sectionDescriptors.put(sectionDescriptor.name, sectionDescriptor);
		}
		for (ArticleDescriptor articleDescriptor : descriptor.articleDescriptors) {
			String name = Strings.nullToEmpty(articleDescriptor.section);
			if (!(sectionDescriptors.containsKey(name))) {
				SectionDescriptor sectionDescriptor = new SectionDescriptor();
				sectionDescriptor.name = name;
				sectionDescriptors.put(name, sectionDescriptor);
			}
		}
		for (SectionDescriptor sectionDescriptor : sectionDescriptors.values()) {
			Section section = _sections.get(sectionDescriptor.name);
			if (section == null) {
				// A section the manifest does not version takes the folio's version.
				if (sectionDescriptor.serverVersion == null) {
					sectionDescriptor.serverVersion = _currentServerVersion;
				}
				section = _folioFactory.createSection(sectionDescriptor, this);
				_sections.put(sectionDescriptor.name, section);
				addedSections.add(section);
			} else {
				section.updateWith(modificationKey, sectionDescriptor);
			}
		}

		Set<String> listedParts = new HashSet<String>();
		for (ArticleDescriptor articleDescriptor : descriptor.articleDescriptors) {
			listedParts.add(articleDescriptor.id);
			FolioPart<?> part = _partsMap.get(articleDescriptor.id);
			if (part == null) {
				part = articleDescriptor.index != null
						? _folioFactory.createArticle(articleDescriptor, this)
						: _folioFactory.createOtherFolioPart(articleDescriptor, this);
				Section section = _sections.get(Strings.nullToEmpty(articleDescriptor.section));
				part.setSection(section);
				section.addPart(part);
				addToParts(part);
			} else {
				part.updateWith(modificationKey, articleDescriptor);
			}
		}
		for (FolioPart<?> part : new ArrayList<FolioPart<?>>(_partsMap.values())) {
			if (!(listedParts.contains(part.getId()))) {
				Section section = part.getSection();
				if (section != null) {
					section.removePart(part);
				}
				removeFromParts(part);
				try {
					part.unpersist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove [%s] from the database", part);
				}
			}
		}
	}

	/** Adds a change when the new value is given and differs; true if the field is to be set. */
	private boolean differs(List<PropertyChange<Folio>> changes, String name, Object oldValue, Object newValue) {
		if (newValue == null || Objects.equal(oldValue, newValue)) {
			return false;
		}
		changes.add(new PropertyChange<Folio>(this, name, oldValue, newValue));
		return true;
	}

	public void setViewable(ModificationKey modificationKey, boolean flag) {
		if (!(validateKey(modificationKey))) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		List<PropertyChange<Folio>> changes = null;
		_writeLock.lock();
		try {
			if (_isViewable != flag) {
				changes = PropertyChange.createList(this, "isViewable", _isViewable, flag);
				_isViewable = flag;
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
			if (changes != null) {
				_changedSignal.dispatch(changes);
			}
		}
	}

	public void setDownloadEntitlementType(ModificationKey modificationKey, String downloadEntitlementType) {
		if (!(validateKey(modificationKey))) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		List<PropertyChange<Folio>> changes = null;
		_writeLock.lock();
		try {
			if (!(Objects.equal(_downloadEntitlementType, downloadEntitlementType))) {
				changes = PropertyChange.createList(this, "downloadEntitlementType", _downloadEntitlementType, downloadEntitlementType);
				_downloadEntitlementType = downloadEntitlementType;
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
			if (changes != null) {
				_changedSignal.dispatch(changes);
			}
		}
	}

	/**
	 * Back to not downloaded, as after an archive or a cancelled download: nothing installed or
	 * viewable, the sections and parts reset with their files deleted, and the state stored.
	 */
	public void reset(ModificationKey modificationKey) {
		if (!(validateKey(modificationKey))) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		setInstalled(modificationKey, false);
		setInstalledVersion(modificationKey, -1);
		setViewable(modificationKey, false);
		for (Section section : new ArrayList<Section>(getSections().values())) {
			section.setInstalled(modificationKey, false);
			section.setInstalledVersion(modificationKey, -1);
		}
		for (FolioPart<?> part : new ArrayList<FolioPart<?>>(getPartsMap().values())) {
			part.reset(modificationKey);
		}
		_writeLock.lock();
		try {
			if (_volumeId != null) {
				File root = getRoot();
				if (root != null && root.exists()) {
					_fileUtils.recursiveDelete(root, null);
				}
				_root = null;
				_volumeId = null;
			}
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
		try {
			persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
		}
	}

	/**
	 * Observers get a ChangeSignalMessage naming the sender. An unchanged position is only
	 * signalled when alwaysNotify is set, as for a restore from the back stack.
	 */
	public void setScrollPosition(ScrollPosition position, Object sender, boolean alwaysNotify) {
		ScrollPosition oldPosition;
		_writeLock.lock();
		try {
			oldPosition = _scrollPosition;
			_scrollPosition = position;
			if (!(position.equals(oldPosition))) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
		if (alwaysNotify || !(position.equals(oldPosition))) {
			_scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, position, sender));
		}
	}

	/** Read by the HTML articles, which then fill this dimension. */
	public void setScaleHtmlArticlesToFillDimension(Dimension dimension) {
		_writeLock.lock();
		try {
			_scaleHtmlArticlesToFillDimension = dimension;
		} finally {
			_writeLock.unlock();
		}
	}

	/* package */ Dimension getScaleHtmlArticlesToFillDimension() {
		_readLock.lock();
		try {
			return _scaleHtmlArticlesToFillDimension;
		} finally {
			_readLock.unlock();
		}
	}

	// ----------------------------------------------------------
	// Rules
	// ----------------------------------------------------------
	/**
	 * A folio made for a newer viewer cannot be shown; one that names no target viewer version
	 * is taken to need the default one.
	 */
	public boolean isCompatible() {
		Version targetViewerVersion = getTargetViewerVersion();
		if (targetViewerVersion == null) {
			targetViewerVersion = FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION;
		}
		return targetViewerVersion.compareTo(MainApplication.VIEWER_VERSION) <= 0;
	}

	/** Any entitlement type counts, UNSYNCED included: the store has taken the payment. */
	private boolean isEntitled() {
		return !(Strings.isNullOrEmpty(getEntitlementType()));
	}

	private boolean isSubscribed() {
		return _libraryModel != null && _libraryModel.isCurrentlySubscribed();
	}

	/** Only a free, entitled or subscribed folio may be downloaded. */
	@Override
	public boolean canDownload() {
		return super.canDownload() && (isFree() || isEntitled() || isSubscribed());
	}

	/**
	 * A store product that the reader does not own yet, with no operation running on it.
	 */
	public boolean canPurchase() {
		return isNewStateChangingOperationAllowed() && !(isInstalled()) && !(isFree())
				&& !(isEntitled()) && !(isSubscribed()) && !(Strings.isNullOrEmpty(getProductId()));
	}

	public boolean isDownloading() {
		return getCurrentStateChangingOperation() instanceof BaseFolioDownload;
	}

	/** Adds canPurchase and isCompatible after the three of ContentImpl. */
	@Override
	protected Queue<Object> getCalculatedPropertyValues() {
		Queue<Object> values = super.getCalculatedPropertyValues();
		values.add(canPurchase());
		values.add(isCompatible());
		return values;
	}

	@Override
	protected List<PropertyChange<Folio>> getCalculatedChanges(Queue<Object> initialValues) {
		List<PropertyChange<Folio>> changes = super.getCalculatedChanges(initialValues);
		Object canPurchase = initialValues.remove();
		if (!(canPurchase.equals(canPurchase()))) {
			changes.add(new PropertyChange<Folio>(this, "canPurchase", canPurchase, canPurchase()));
		}
		Object isCompatible = initialValues.remove();
		if (!(isCompatible.equals(isCompatible()))) {
			changes.add(new PropertyChange<Folio>(this, "isCompatible", isCompatible, isCompatible()));
		}
		return changes;
	}

	/**
	 * Accepts the folio's own key and the LibraryModel's, whose operations update the library.
	 */
	@Override
	public boolean validateKey(ModificationKey modificationKey) {
		return super.validateKey(modificationKey)
				|| (_libraryModel != null && _libraryModel.validateKey(modificationKey));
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

	public Version getFormatVersion() {
		_readLock.lock();
		try {
			return _formatVersion;
		} finally {
			_readLock.unlock();
		}
	}

	public Version getTargetViewerVersion() {
		_readLock.lock();
		try {
			return _targetViewerVersion;
		} finally {
			_readLock.unlock();
		}
	}

	public SupportedOrientations getSupportedOrientations() {
		_readLock.lock();
		try {
			return _orientation;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isRightBinding() {
		_readLock.lock();
		try {
			return _isRightBinding;
		} finally {
			_readLock.unlock();
		}
	}

	public TargetDimension getTargetDimensions() {
		_readLock.lock();
		try {
			return _targetDimensions;
		} finally {
			_readLock.unlock();
		}
	}

	public Date getDate() {
		_readLock.lock();
		try {
			return _date;
		} finally {
			_readLock.unlock();
		}
	}

	public String getMagazineTitle() {
		_readLock.lock();
		try {
			return _magazineTitle;
		} finally {
			_readLock.unlock();
		}
	}

	public String getFolioNumber() {
		_readLock.lock();
		try {
			return _folioNumber;
		} finally {
			_readLock.unlock();
		}
	}

	public String getDescription() {
		_readLock.lock();
		try {
			return _description;
		} finally {
			_readLock.unlock();
		}
	}

	public String getStoreDescription() {
		_readLock.lock();
		try {
			return _storeDescription;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isStage() {
		_readLock.lock();
		try {
			return !(Strings.isNullOrEmpty(_subpath));
		} finally {
			_readLock.unlock();
		}
	}

	public String getFilter() {
		_readLock.lock();
		try {
			return _filter;
		} finally {
			_readLock.unlock();
		}
	}

	public String getProductId() {
		_readLock.lock();
		try {
			return _productId;
		} finally {
			_readLock.unlock();
		}
	}

	public String getIssueId() {
		_readLock.lock();
		try {
			return _issueId;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isFree() {
		_readLock.lock();
		try {
			return _isFree;
		} finally {
			_readLock.unlock();
		}
	}

	public String getPrice() {
		_readLock.lock();
		try {
			return _price;
		} finally {
			_readLock.unlock();
		}
	}

	public String getPriceAmountMicros() {
		_readLock.lock();
		try {
			return _priceAmountMicros;
		} finally {
			_readLock.unlock();
		}
	}

	public String getPriceCurrencyCode() {
		_readLock.lock();
		try {
			return _priceCurrencyCode;
		} finally {
			_readLock.unlock();
		}
	}

	public String getEntitlementType() {
		_readLock.lock();
		try {
			return _entitlementType;
		} finally {
			_readLock.unlock();
		}
	}

	public String getDownloadEntitlementType() {
		_readLock.lock();
		try {
			return _downloadEntitlementType;
		} finally {
			_readLock.unlock();
		}
	}

	public String getSubscriberId() {
		_readLock.lock();
		try {
			return _subscriberId;
		} finally {
			_readLock.unlock();
		}
	}

	public String getSubscriberType() {
		_readLock.lock();
		try {
			return _subscriberType;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isViewable() {
		_readLock.lock();
		try {
			return _isViewable;
		} finally {
			_readLock.unlock();
		}
	}

	/** The parts' total once the manifest lists them, else the size the server gave. */
	@Override
	public long getDownloadSize() {
		long size = 0;
		for (FolioPart<?> part : new ArrayList<FolioPart<?>>(getPartsMap().values())) {
			size += part.getDownloadSize();
		}
		if (size > 0) {
			return size;
		}
		_readLock.lock();
		try {
			return _downloadSize;
		} finally {
			_readLock.unlock();
		}
	}

	public ScrollPosition getScrollPosition() {
		_readLock.lock();
		try {
			return _scrollPosition != null ? _scrollPosition : ScrollPosition.BEGINNING;
		} finally {
			_readLock.unlock();
		}
	}

	public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
		return _scrollPositionChangedSignal;
	}

	// ----------------------------------------------------------
	// Persistence
	// ----------------------------------------------------------
	@Override
	protected Dao<Folio, String> getInternalDao() throws SQLException {
		return getDao();
	}

	/**
	 * Sections, and through them the parts, are persisted after the folio; nothing is once the
	 * folio is unpersisted.
	 */
	@Override
	public void persist() throws SQLException {
		if (_unpersisted.get()) {
			return;
		}
		super.persist();
		for (Section section : new ArrayList<Section>(getSections().values())) {
			section.persist();
		}
	}

	@Override
	public void unpersist() throws SQLException {
		List<Section> sections = new ArrayList<Section>(getSections().values());
		List<FolioPart<?>> parts = new ArrayList<FolioPart<?>>(getPartsMap().values());
		super.unpersist();
		for (Section section : sections) {
			section.unpersist();
		}
		for (FolioPart<?> part : parts) {
			part.unpersist();
		}
	}

	@Override
	public String toString() {
		return "[Folio " + getId() + "]";
	}
}
