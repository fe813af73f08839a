package bravimex.hub.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceManager
{
   @Inject
   ApplicationOpenHelper _helper;
   @Inject
   ModelObjectCache _modelObjectCache;

   @Inject
   public PersistenceManager()
   {
   }

   /**
    * Creates an ormlite Dao reference that the consumer can use to interact with the database.
    * If the table corresponding to the Class<T> doesn't exist yet, it is created.
    *
    * @return A Dao<T,ID> that uses the shared ModelObjectCache.
    * @throws SQLException on any database failure
    */

   public <T, ID> Dao<T, ID> createDao(Class<T> daoClass, Class<ID> idClass) throws SQLException
   {
      ConnectionSource connectionSource = _helper.getConnectionSource();
      // The table must exist before the DAO is used, because ApplicationOpenHelper.onCreate
      // creates no tables.
      TableUtils.createTableIfNotExists(connectionSource, daoClass);
      Dao<T, ID> dao = DaoManager.createDao(connectionSource, daoClass);
      // All DAOs share one weak-reference cache, so the same class and id resolve to the same live
      // instance.
      dao.setObjectCache(_modelObjectCache);
      return dao;
   }

   public <T>Dao<T, String> createDao(Class<T> daoClass) throws SQLException
   {
      // This is for entities whose id type is String.
      return createDao(daoClass, String.class);
   }
}
