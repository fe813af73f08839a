package bravimex.hub.model;

import bravimex.hub.model.vo.ArticleDescriptor;
import bravimex.hub.persistence.PersistenceManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import javax.inject.Inject;

////////////////////////////////////////////////////////////////////////////////
///
/// A part of a Folio that is not an article: a manifest entry without an
/// index, such as shared resources. It has no fields beyond FolioPart's.
/// 
////////////////////////////////////////////////////////////////////////////////
@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart> {

	@Inject
	static PersistenceManager _persistenceManager;
	/** Created on the first getDao call, so static injection must have run before. */
	static Dao<OtherFolioPart, String> _dao = null;
	public static Dao<OtherFolioPart, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(OtherFolioPart.class);
		}
		return _dao;
	}

	/** Default constructor required by ORMLite */
	/* package */ OtherFolioPart() {}

	/** Construct a part from a descriptor and existing folio */
	/* package */ OtherFolioPart(ArticleDescriptor descriptor, Folio folio) {
		super(descriptor, folio);
		applyDescriptor(descriptor);
	}

	/** Called automatically by DAO to add the part to the cache. **/
	@Override
	public void postConstruct() {
		addToCache(OtherFolioPart.class);
		super.postConstruct();
	}

	@Override
	protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException {
		return getDao();
	}
}
