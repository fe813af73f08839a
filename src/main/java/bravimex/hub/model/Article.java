/*
 * Holds one article's stored metadata and, in memory only, its parsed tiles and layout policies,
 * all guarded by the inherited read and write locks. applyDescriptor merges a descriptor field by
 * field. Each field is assigned only when differs, which is handed the shared change list, returns
 * true. Tiles arrive later from the article's own parse and turn on the manifest-loaded flag, and
 * reset clears them so they must be parsed again. The orientation and target-dimension getters
 * fall back to the owning folio, and scroll-position changes go out on a signal created in
 * postConstruct, which must run before setScrollPosition.
 */
package bravimex.hub.model;

import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.HtmlAsset;
import bravimex.hub.foliomodel.LayoutType;
import bravimex.hub.foliomodel.SupportedOrientations;
import bravimex.hub.foliomodel.TargetDimension;
import bravimex.hub.foliomodel.Tile;
import bravimex.hub.model.vo.ArticleDescriptor;
import bravimex.hub.persistence.PersistenceManager;
import bravimex.hub.signal.ChangeSignalMessage;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.ModificationKey;
import bravimex.hub.utils.Version;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

////////////////////////////////////////////////////////////////////////////////
///
/// An article of a Folio: a FolioPart with reading order, metadata and,
/// once its own Folio.xml has been parsed, the tiles of each orientation.
/// Tiles and layout are not stored; they come back by parsing again.
/// 
////////////////////////////////////////////////////////////////////////////////
@DatabaseTable
public class Article extends FolioPart<Article> {

	@Inject
	static PersistenceManager _persistenceManager;
	/** Created on the first getDao call, so static injection must have run before. */
	static Dao<Article, String> _dao = null;
	/**
	 * Every call after the first returns the same DAO instance; getInternalDao routes the
	 * superclass's persistence through here.
	 */
	public static Dao<Article, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Article.class);
		}
		return _dao;
	}

	/**
	 * Stored as a serialized object and starts at the beginning; getScrollPosition also maps a
	 * null read from storage to BEGINNING.
	 */
	@DatabaseField(columnName = "articleScrollPosition", dataType = DataType.SERIALIZABLE)
	private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;
	@DatabaseField(columnName = "orientations")
	private SupportedOrientations _orientations;
	@DatabaseField(columnName = "title")
	private String _title;
	@DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
	private String _description;
	@DatabaseField(columnName = "author")
	private String _author;
	@DatabaseField(columnName = "kicker")
	private String _kicker;
	@DatabaseField(columnName = "hasPhoto")
	private boolean _hasPhoto;
	@DatabaseField(columnName = "hasVideo")
	private boolean _hasVideo;
	@DatabaseField(columnName = "hasAudio")
	private boolean _hasAudio;
	@DatabaseField(columnName = "hasSlideshow")
	private boolean _hasSlideshow;
	@DatabaseField(columnName = "isAdvertisement")
	private boolean _isAdvertisement;
	@DatabaseField(columnName = "hideFromToc")
	private boolean _hideFromToc;
	/** -1 means the page count is unknown */
	@DatabaseField(columnName = "portraitPages")
	private int _portraitPages = -1;
	/**
	 * Also starts at -1, with the same unknown meaning as the portrait count.
	 */
	@DatabaseField(columnName = "landscapePages")
	private int _landscapePages = -1;
	@DatabaseField(columnName = "portraitSmoothScrolling")
	private boolean _isPortraitSmoothscrolling;
	@DatabaseField(columnName = "landscapeSmoothScrolling")
	private boolean _isLandscapeSmoothscrolling;
	@DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
	private TargetDimension _targetDimensions;
	@DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
	private Version _formatVersion;
	@DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
	private Version _targetViewerVersion;
	@DatabaseField(columnName = "portraitThumbnail")
	private String _portraitThumbnail;
	@DatabaseField(columnName = "landscapeThumbnail")
	private String _landscapeThumbnail;
	@DatabaseField(columnName = "tocThumbnail")
	private String _tocThumbnail;
	@DatabaseField(columnName = "lastUpdated")
	private Date _lastUpdated;
	@DatabaseField(columnName = "alwaysDisplayOverlays")
	private boolean _alwaysDisplayOverlays;
	@DatabaseField(columnName = "enableZooming")
	private boolean _enableZooming;
	/** Tags, intents and other metadata as one JSON object */
	@DatabaseField(columnName = "collectionData", dataType = DataType.LONG_STRING)
	private String _collectionData;
	/** Position in the folio's reading order; -1 until known */
	@DatabaseField(columnName = "index")
	private int _index = -1;
	@DatabaseField(columnName = "isTrustedContent")
	private boolean _isTrustedContent;

	// Filled by parsing the article's Folio.xml, never stored
	private List<Tile> _portraitTiles = null;
	private List<Tile> _landscapeTiles = null;
	private LayoutType _portraitLayoutPolicy = null;
	private LayoutType _landscapeLayoutPolicy = null;
	/**
	 * False after construction and after reset; only a descriptor carrying tiles sets it.
	 */
	private boolean _isArticleManifestLoaded = false;
	/**
	 * Held until getAndResetNamedAnchor hands it out once.
	 */
	private String _namedAnchor = null;

	/**
	 * Null until postConstruct runs. Until then, setScrollPosition cannot dispatch and
	 * getScrollPositionChangedSignal returns null.
	 */
	private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

	/** Default constructor required by ORMLite */
	/* package */ Article() {}

	/** Construct an article from a descriptor and existing folio */
	/* package */ Article(ArticleDescriptor descriptor, Folio folio) {
		// The change list that applyDescriptor returns is dropped here, so nothing is signalled
		// for a new article.
		super(descriptor, folio);
		applyDescriptor(descriptor);
	}

	/** Called automatically by DAO to add the article to the cache. **/
	@Override
	public void postConstruct() {
		addToCache(Article.class);
		super.postConstruct();
		// Created after the superclass's postConstruct, presumably because _signalFactory is ready
		// by then.
		_scrollPositionChangedSignal = _signalFactory.createSignal();
	}

	// ----------------------------------------------------------
	// Mutators
	// ----------------------------------------------------------
	/**
	 * Besides the manifest fields, a parsed article descriptor brings the tiles; the first one
	 * that does marks the article's manifest as loaded.
	 */
	@Override
	protected List<PropertyChange<Article>> applyDescriptor(ArticleDescriptor descriptor) {
		// The superclass fills the list with its own fields first, and the article's changes are
		// appended to that same list.
		List<PropertyChange<Article>> changes = super.applyDescriptor(descriptor);
		if (differs(changes, "index", _index, descriptor.index)) {
			// Primitive fields are set through safeAssign, while object fields take the descriptor
			// value directly.
			_index = safeAssign(descriptor.index);
		}
		if (differs(changes, "orientations", _orientations, descriptor.orientations)) {
			_orientations = descriptor.orientations;
		}
		if (differs(changes, "title", _title, descriptor.title)) {
			_title = descriptor.title;
		}
		if (differs(changes, "description", _description, descriptor.description)) {
			_description = descriptor.description;
		}
		if (differs(changes, "author", _author, descriptor.author)) {
			_author = descriptor.author;
		}
		if (differs(changes, "kicker", _kicker, descriptor.kicker)) {
			_kicker = descriptor.kicker;
		}
		if (differs(changes, "hasPhoto", _hasPhoto, descriptor.hasPhoto)) {
			_hasPhoto = safeAssign(descriptor.hasPhoto);
		}
		if (differs(changes, "hasVideo", _hasVideo, descriptor.hasVideo)) {
			_hasVideo = safeAssign(descriptor.hasVideo);
		}
		if (differs(changes, "hasAudio", _hasAudio, descriptor.hasAudio)) {
			_hasAudio = safeAssign(descriptor.hasAudio);
		}
		if (differs(changes, "hasSlideshow", _hasSlideshow, descriptor.hasSlideshow)) {
			_hasSlideshow = safeAssign(descriptor.hasSlideshow);
		}
		if (differs(changes, "isAdvertisement", _isAdvertisement, descriptor.isAdvertisement)) {
			_isAdvertisement = safeAssign(descriptor.isAdvertisement);
		}
		if (differs(changes, "hideFromToc", _hideFromToc, descriptor.hideFromToc)) {
			_hideFromToc = safeAssign(descriptor.hideFromToc);
		}
		if (differs(changes, "portraitPages", _portraitPages, descriptor.portraitPages)) {
			_portraitPages = safeAssign(descriptor.portraitPages);
		}
		if (differs(changes, "landscapePages", _landscapePages, descriptor.landscapePages)) {
			_landscapePages = safeAssign(descriptor.landscapePages);
		}
		if (differs(changes, "portraitSmoothScrolling", _isPortraitSmoothscrolling, descriptor.isPortraitSmoothscrolling)) {
			_isPortraitSmoothscrolling = safeAssign(descriptor.isPortraitSmoothscrolling);
		}
		if (differs(changes, "landscapeSmoothScrolling", _isLandscapeSmoothscrolling, descriptor.isLandscapeSmoothscrolling)) {
			_isLandscapeSmoothscrolling = safeAssign(descriptor.isLandscapeSmoothscrolling);
		}
		if (differs(changes, "targetDimensions", _targetDimensions, descriptor.targetDimensions)) {
			_targetDimensions = descriptor.targetDimensions;
		}
		if (differs(changes, "formatVersion", _formatVersion, descriptor.formatVersion)) {
			_formatVersion = descriptor.formatVersion;
		}
		if (differs(changes, "targetViewerVersion", _targetViewerVersion, descriptor.targetViewerVersion)) {
			_targetViewerVersion = descriptor.targetViewerVersion;
		}
		if (differs(changes, "portraitThumbnail", _portraitThumbnail, descriptor.portraitThumbnail)) {
			_portraitThumbnail = descriptor.portraitThumbnail;
		}
		if (differs(changes, "landscapeThumbnail", _landscapeThumbnail, descriptor.landscapeThumbnail)) {
			_landscapeThumbnail = descriptor.landscapeThumbnail;
		}
		if (differs(changes, "tocThumbnail", _tocThumbnail, descriptor.tocThumbnail)) {
			_tocThumbnail = descriptor.tocThumbnail;
		}
		if (differs(changes, "lastUpdated", _lastUpdated, descriptor.lastUpdated)) {
			_lastUpdated = descriptor.lastUpdated;
		}
		if (differs(changes, "alwaysDisplayOverlays", _alwaysDisplayOverlays, descriptor.alwaysDisplayOverlays)) {
			_alwaysDisplayOverlays = safeAssign(descriptor.alwaysDisplayOverlays);
		}
		if (differs(changes, "enableZooming", _enableZooming, descriptor.enableZooming)) {
			_enableZooming = safeAssign(descriptor.enableZooming);
		}
		if (differs(changes, "isTrustedContent", _isTrustedContent, descriptor.isTrustedContent)) {
			_isTrustedContent = safeAssign(descriptor.isTrustedContent);
		}
		// The three collections are compared as one JSON string, so a change to any of them
		// replaces the whole stored value.
		String collectionData = toCollectionData(descriptor);
		if (differs(changes, "collectionData", _collectionData, collectionData)) {
			_collectionData = collectionData;
		}

		// Layout policies are replaced only when given and never added to the change list, so
		// observers are not told of them.
		if (descriptor.portraitLayoutPolicy != null) {
			_portraitLayoutPolicy = descriptor.portraitLayoutPolicy;
		}
		if (descriptor.landscapeLayoutPolicy != null) {
			_landscapeLayoutPolicy = descriptor.landscapeLayoutPolicy;
		}
		// If either orientation's tiles are given, both lists are replaced. A descriptor with only
		// portrait tiles therefore sets the landscape tiles to null. The loaded flag produces a
		// change only on its first transition.
		if (descriptor.portraitTiles != null || descriptor.landscapeTiles != null) {
			_portraitTiles = descriptor.portraitTiles;
			_landscapeTiles = descriptor.landscapeTiles;
			if (!_isArticleManifestLoaded) {
				changes.add(new PropertyChange<Article>(this, "isArticleManifestLoaded", false, true));
				_isArticleManifestLoaded = true;
			}
		}
		return changes;
	}

	/** Null when the descriptor has none of the three collections. */
	private static String toCollectionData(ArticleDescriptor descriptor) {
		// For example, a descriptor with only tags yields an object with just a "tags" array; the
		// other keys are left out, not written as null.
		if (descriptor.tags == null && descriptor.intents == null && descriptor.otherMetadata == null) {
			return null;
		}
		try {
			JSONObject data = new JSONObject();
			if (descriptor.tags != null) {
				data.put("tags", new JSONArray(descriptor.tags));
			}
			if (descriptor.intents != null) {
				data.put("intents", new JSONArray(descriptor.intents));
			}
			if (descriptor.otherMetadata != null) {
				data.put("otherMetadata", new JSONObject(descriptor.otherMetadata));
			}
			return data.toString();
		} catch (JSONException e) {
			// A JSON error yields null, the same result as a descriptor with no collections.
			return null;
		}
	}

	/** The parsed content goes too, so a downloaded article is parsed again. */
	@Override
	/* package */ void reset(ModificationKey modificationKey) {
		// The superclass resets first; then tiles and the loaded flag are cleared under the write
		// lock. Layout policies and the named anchor are kept.
		super.reset(modificationKey);
		_writeLock.lock();
		try {
			_portraitTiles = null;
			_landscapeTiles = null;
			_isArticleManifestLoaded = false;
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * Observers get a ChangeSignalMessage naming the sender. An unchanged position is only
	 * signalled when alwaysNotify is set, as for a restore from the back stack.
	 */
	public void setScrollPosition(ScrollPosition position, Object sender, boolean alwaysNotify) {
		// The position must not be null, because equals is called on it.
		ScrollPosition oldPosition;
		_writeLock.lock();
		try {
			oldPosition = _scrollPosition;
			_scrollPosition = position;
			// Only a real change marks the article as needing to be persisted again; a repeated
			// value leaves the stored state alone.
			if (!position.equals(oldPosition)) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
		// Dispatch happens after the write lock is released, so handlers run without this
		// article's lock held and may call its getters.
		if (alwaysNotify || !position.equals(oldPosition)) {
			_scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, position, sender));
		}
	}

	// ----------------------------------------------------------
	// Getters
	// ----------------------------------------------------------
	public int getIndex() {
		_readLock.lock();
		try {
			return _index;
		} finally {
			_readLock.unlock();
		}
	}

	public String getTitle() {
		_readLock.lock();
		try {
			return _title;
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

	public String getAuthor() {
		_readLock.lock();
		try {
			return _author;
		} finally {
			_readLock.unlock();
		}
	}

	public String getKicker() {
		_readLock.lock();
		try {
			return _kicker;
		} finally {
			_readLock.unlock();
		}
	}

	/** A thumbnail given without a scheme is a file under the article's root. */
	public Uri getTocThumbnail() {
		String thumbnail;
		_readLock.lock();
		try {
			thumbnail = _tocThumbnail;
		} finally {
			_readLock.unlock();
		}
		// A null or empty stored thumbnail means the article has none.
		if (thumbnail == null || thumbnail.isEmpty()) {
			return null;
		}
		Uri uri = Uri.parse(thumbnail);
		// A relative value such as images/toc.png resolves to that path under the article's root,
		// and gives null when there is no root. A value with a scheme is used as parsed.
		if (uri.getScheme() == null) {
			File root = getRoot();
			uri = root == null ? null : Uri.fromFile(new File(root, thumbnail));
		}
		return uri;
	}

	/** The folio's orientations until the article names its own. */
	public SupportedOrientations getOrientations() {
		// The folio is looked up only after the read lock is released, so the article's lock is
		// never held while the folio's getter runs.
		_readLock.lock();
		try {
			if (_orientations != null) {
				return _orientations;
			}
		} finally {
			_readLock.unlock();
		}
		// When neither the article nor a folio names orientations, the result is null.
		Folio folio = getFolio();
		return folio == null ? null : folio.getSupportedOrientations();
	}

	/**
	 * The folio's dimensions until the article names its own. An HTML article takes the
	 * dimension the folio view asks HTML articles to fill, if it set one.
	 */
	public TargetDimension getTargetDimensions() {
		TargetDimension targetDimensions;
		boolean isHtml = false;
		_readLock.lock();
		try {
			targetDimensions = _targetDimensions;
			// The article counts as HTML when the first tile of the portrait list, or the
			// landscape list if portrait is null, holds an HTML asset. Before parsing there are no
			// tiles, so this stays false.
			List<Tile> tiles = _portraitTiles != null ? _portraitTiles : _landscapeTiles;
			if (tiles != null && !tiles.isEmpty()) {
				isHtml = tiles.get(0).content instanceof HtmlAsset;
			}
		} finally {
			_readLock.unlock();
		}
		Folio folio = getFolio();
		if (folio != null) {
			Dimension fill = folio.getScaleHtmlArticlesToFillDimension();
			// For a fill dimension of 768x1024 the result is 1024x768, the larger side first. This
			// overrides even the article's own target dimensions.
			if (isHtml && fill != null) {
				return new TargetDimension(Math.max(fill.width, fill.height), Math.min(fill.width, fill.height));
			}
			// Only an article without its own dimensions takes the folio's; with no folio, the
			// article's value, possibly null, is returned.
			if (targetDimensions == null) {
				targetDimensions = folio.getTargetDimensions();
			}
		}
		return targetDimensions;
	}

	public int getPortraitPages() {
		_readLock.lock();
		try {
			return _portraitPages;
		} finally {
			_readLock.unlock();
		}
	}

	public int getLandscapePages() {
		_readLock.lock();
		try {
			return _landscapePages;
		} finally {
			_readLock.unlock();
		}
	}

	public List<Tile> getPortraitTiles() {
		_readLock.lock();
		try {
			// Returns the stored list itself, which is the list the descriptor supplied. It is
			// null before parsing and after reset.
			return _portraitTiles;
		} finally {
			_readLock.unlock();
		}
	}

	public List<Tile> getLandscapeTiles() {
		_readLock.lock();
		try {
			return _landscapeTiles;
		} finally {
			_readLock.unlock();
		}
	}

	public LayoutType getPortraitLayoutPolicy() {
		_readLock.lock();
		try {
			return _portraitLayoutPolicy;
		} finally {
			_readLock.unlock();
		}
	}

	public LayoutType getLandscapeLayoutPolicy() {
		_readLock.lock();
		try {
			return _landscapeLayoutPolicy;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isPortraitSmoothscrolling() {
		_readLock.lock();
		try {
			return _isPortraitSmoothscrolling;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isLandscapeSmoothscrolling() {
		_readLock.lock();
		try {
			return _isLandscapeSmoothscrolling;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean hideFromToc() {
		_readLock.lock();
		try {
			return _hideFromToc;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isAdvertisement() {
		_readLock.lock();
		try {
			return _isAdvertisement;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isTrustedContent() {
		_readLock.lock();
		try {
			return _isTrustedContent;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isZoomingEnabled() {
		_readLock.lock();
		try {
			return _enableZooming;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isArticleManifestLoaded() {
		_readLock.lock();
		try {
			return _isArticleManifestLoaded;
		} finally {
			_readLock.unlock();
		}
	}

	/** Set by a link into the article, so its HTML view opens at that anchor. */
	public void setNamedAnchor(String namedAnchor) {
		_writeLock.lock();
		try {
			_namedAnchor = namedAnchor;
		} finally {
			_writeLock.unlock();
		}
	}

	/** The anchor to open the article at, handed out once. */
	public String getAndResetNamedAnchor() {
		// Takes the write lock, not the read lock, because reading also clears the field.
		_writeLock.lock();
		try {
			String anchor = _namedAnchor;
			_namedAnchor = null;
			return anchor;
		} finally {
			_writeLock.unlock();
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
		// Observers receive the old and new positions along with the sender passed to
		// setScrollPosition.
		return _scrollPositionChangedSignal;
	}

	@Override
	protected Dao<Article, String> getInternalDao() throws SQLException {
		return getDao();
	}
}
