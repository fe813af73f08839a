/*
 * Opens the application's SQLite database through ORMLite, using a raw config resource, and
 * registers custom persisters for two field types. Schema upgrades go to the injected
 * UpgradeHelper, and onCreate makes no tables. A static counter allows only one instance to be
 * constructed.
 */
package bravimex.hub.persistence;

import bravimex.hub.R;
import bravimex.hub.persistence.datatypes.FolioPartType;
import bravimex.hub.persistence.datatypes.OperationType;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper
{
   private static final String DATABASE_NAME = "bravimex.hub.db";
   private static final int DATABASE_VERSION = 7; //We need to manually bump this up upon adding a column

   private static final AtomicInteger _instanceCount = new AtomicInteger(0);

   @Inject
   UpgradeHelper _upgradeHelper;

   @Inject
   public ApplicationOpenHelper(Context context)
   {
      //last argument is the ORMLite config file resource id
      super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);

      // The first construction yields 1. A second one yields 2, so the counter is stepped back to
      // 1 and an exception is thrown, which leaves the graph's singleton as the only instance.
      int count = _instanceCount.incrementAndGet();

      if (count != 1)
      {
         _instanceCount.decrementAndGet();
         throw new IllegalStateException(
               "Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
      }

      // The persisters are registered here so they are known before any Dao built from this helper
      // maps fields of those types.
      DataPersisterManager.registerDataPersisters(FolioPartType.getSingleton());
      DataPersisterManager.registerDataPersisters(OperationType.getSingleton());
   }

   @Override
   public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
   {
      //Tables are created lazily in PersistenceManager.createDao(...)
   }

   @Override
   public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
   {
      // _upgradeHelper comes from member injection after construction, so an instance that was
      // never injected would throw NullPointerException here. For a stored version of 6 this is
      // called with 6 and 7.
      _upgradeHelper.upgradeDatabase(database,oldVersion,newVersion);
   }
}
