/*
 * Runs one-time upgrade work on the app's stored data: the UpgradePrefs preference store, files on
 * disk and the SQLite schema. upgradeViewer compares the viewer version saved in UpgradePrefs with
 * the running one. For older versions it queues entitlement re-registration or reauthentication,
 * then saves the running version. It also schedules file clean-ups on the background executor,
 * each guarded by its own done flag in the same store. upgradeDatabase takes the old schema
 * version from its caller and applies every schema step above that number in order. Both methods
 * check for a cleanDataOnFirstUpgrade entry in the library assets folder to decide whether stored
 * data is wiped.
 */
package bravimex.hub.persistence;

import bravimex.hub.MainApplication;
import bravimex.hub.entitlement.EntitlementService;
import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.SharedPreferencesFactory;
import bravimex.hub.utils.Version;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UpgradeHelper {
    @Inject SharedPreferencesFactory _sharedPreferencesFactory;
    @Inject EntitlementService _entitlementService;
    @Inject FileUtils _fileUtils;
    @Inject BackgroundExecutor _backgroundExecutor;

    /**
     * Deletes the .library, .previews and .temp folders under the external files directory,
     * skipping names that are absent or are not directories. Only afterwards does it set
     * cleanUpLegacyFoliosDone, so the flag reads true once a run has finished.
     */
    protected Runnable _cleanUpLegacyFolios = new Runnable () {
        @Override
        public void run() {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
            // Clean up legacy folio directories.
            File extFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
            String[] filesToDelete = {".library",".previews",".temp"};
            for (String fileName : filesToDelete) {
                File toDelete = _fileUtils.createFile(extFilesDir, fileName);
                if (toDelete.exists() && toDelete.isDirectory()) {
                    _fileUtils.recursiveDelete(toDelete, null);
                }
            }
            Editor editor = prefs.edit();
            editor.putBoolean("cleanUpLegacyFoliosDone", true);
            editor.apply();
        }
    };

    /**
     * Unlike the legacy clean-up, this removes the whole external files directory and the whole
     * cache directory rather than named subfolders. It then sets cleanUpAbrilFoliosDone so that
     * later calls to cleanUpAbrilFoliosIfNeeded skip it.
     */
    protected Runnable _cleanUpAbrilFolios = new Runnable () {
        @Override
        public void run() {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
            // wipes out the external files and cache directories
            File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
            File cacheFilesDir = MainApplication.getAppContext().getCacheDir();
            _fileUtils.recursiveDelete(externalFilesDir, null);
            _fileUtils.recursiveDelete(cacheFilesDir, null);
            Editor editor = prefs.edit();
            editor.putBoolean("cleanUpAbrilFoliosDone", true);
            editor.apply();
        }
    };

    /**
     * Perform any upgrade tasks necessary for the viewer.
     */
    public void upgradeViewer() {
        Version currentVersion = MainApplication.VIEWER_VERSION;
        // A missing stored value falls back to 0.0.0, which is treated below as a fresh install
        // only if no entitlement ticket is found.
        Version oldVersion = getOldVersion();
        // Clean up old folios.
        cleanUpLegacyViewerFoliosIfNeeded();
        // check cleanDataOnFirstUpgrade
        boolean cleanDataOnFirstUpgrade = false;
        // Listing the library assets folder only checks whether a marker named
        // cleanDataOnFirstUpgrade is present; an IOException leaves the flag false, so no wipe is
        // scheduled.
        try {
            cleanDataOnFirstUpgrade = Arrays.asList(MainApplication.getAppContext().getAssets().list("library")).contains("cleanDataOnFirstUpgrade");
        } catch (IOException e) {
        }
        // Like the legacy clean-up above, this runs on every call, ahead of the version check, and
        // relies on its own done flag rather than the stored version.
        if (cleanDataOnFirstUpgrade) {
            // Clean up old folios if the flag asset is present.
            cleanUpAbrilFoliosIfNeeded();
        }

        // Equal versions return without saving, since the stored value is already current. Version
        // 0.0.0 alone does not mean a fresh install: an existing entitlement ticket shows the app
        // has run before without saving a version, so the compatibility branch runs.
        if (oldVersion.equals(currentVersion)) {
            // No upgrade to handle.
            return;
        } else if (oldVersion.equals(new Version(0, 0, 0)) && !oldPreferencesFound()) {
            // Fresh install.
        } else {
            // Compatibility fixes for older viewer versions.
            if (oldVersion.compareTo(new Version(31, 3)) < 0) {
                // Reregister the device.
                _entitlementService.queueReregisterDevice();
            }
            // The two checks are independent. A version ordered below 31.3 by Version.compareTo,
            // including 0.0.0 with a ticket, queues both re-registration and authentication. A
            // version from 31.3 up to below 31.4 queues only authentication.
            if (oldVersion.compareTo(new Version(31, 4)) < 0) {
                // Force reauthentication.
                _entitlementService.queueAuthenticate();
            }
        }
        // record that we've been upgraded
        setCurrentVersion();
    }

    /**
     * Steps are cumulative and run in order: with oldVersion 3, the blocks for versions below 4,
     * 5, 6 and 7 all run, and later steps rely on columns added by earlier ones. Each step checks
     * tableExists first because a table may never have been created.
     */
    public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 2 rebuilds the article and otherfoliopart tables and drops
        // the partdownload table.
        if (oldVersion < 2) {
            // The table is rebuilt by copy, drop and rename, so that this definition, keyed on
            // localStorageId, replaces the old one. SELECT * copies by column position, so the old
            // table must have the same number of columns in the same order. Rows with a duplicate
            // localStorageId would make the INSERT fail.
            if (tableExists(db, "article")) {
                db.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB" +
                        " , `orientations` VARCHAR" +
                        " , `title` VARCHAR" +
                        " , `description` TEXT" +
                        " , `author` VARCHAR" +
                        " , `kicker` VARCHAR" +
                        " , `hasPhoto` SMALLINT" +
                        " , `hasVideo` SMALLINT" +
                        " , `hasAudio` SMALLINT" +
                        " , `hasSlideshow` SMALLINT" +
                        " , `isAdvertisement` SMALLINT" +
                        " , `hideFromToc` SMALLINT" +
                        " , `portraitPages` INTEGER" +
                        " , `landscapePages` INTEGER" +
                        " , `portraitSmoothScrolling` SMALLINT" +
                        " , `landscapeSmoothScrolling` SMALLINT" +
                        " , `targetDimensions` BLOB" +
                        " , `formatVersion` BLOB" +
                        " , `targetViewerVersion` BLOB" +
                        " , `portraitThumbnail` VARCHAR" +
                        " , `landscapeThumbnail` VARCHAR" +
                        " , `tocThumbnail` VARCHAR" +
                        " , `lastUpdated` VARCHAR" +
                        " , `alwaysDisplayOverlays` SMALLINT" +
                        " , `enableZooming` SMALLINT" +
                        " , `collectionData` TEXT" +
                        " , `index` INTEGER" +
                        " , `id` VARCHAR" +
                        " , `folioId` VARCHAR" +
                        " , `section` VARCHAR" +
                        " , `downloadSize` BIGINT" +
                        " , `uncompressedSize` BIGINT" +
                        " , `md5` VARCHAR" +
                        " , `downloadPriority` VARCHAR" +
                        " , `currentServerVersion` INTEGER" +
                        " , `installedVersion` INTEGER" +
                        " , `isInstalled` SMALLINT" +
                        " , `currentStateChangingOperation` VARCHAR" +
                        " , `tempFile` BLOB" +
                        " , `localStorageId` VARCHAR" +
                        " , `localRoot` BLOB" +
                        " , PRIMARY KEY (`localStorageId`) );");
                db.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
                db.execSQL("DROP TABLE `article`;");
                db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
            }
            // Same rebuild for otherfoliopart, with the same rule that its old columns must match
            // these 14 by position.
            if (tableExists(db, "otherfoliopart")) {
                db.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR" +
                        " , `folioId` VARCHAR" +
                        " , `section` VARCHAR" +
                        " , `downloadSize` BIGINT" +
                        " , `uncompressedSize` BIGINT" +
                        " , `md5` VARCHAR" +
                        " , `downloadPriority` VARCHAR" +
                        " , `currentServerVersion` INTEGER" +
                        " , `installedVersion` INTEGER" +
                        " , `isInstalled` SMALLINT" +
                        " , `currentStateChangingOperation` VARCHAR" +
                        " , `tempFile` BLOB" +
                        " , `localStorageId` VARCHAR" +
                        " , `localRoot` BLOB" +
                        " , PRIMARY KEY (`localStorageId`) );");
                db.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
                db.execSQL("DROP TABLE `otherfoliopart`;");
                db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
            }
            // IF EXISTS lets this run whether or not partdownload was ever created.
            db.execSQL("DROP TABLE IF EXISTS `partdownload`;");
        }
        // Version 3 alters the folio table to add the store description and the instant viewable flag
        if (oldVersion < 3 && tableExists(db, "folio")) {
            db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
            db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
        }
        // Version 4 adds isTrustedContent to article and downloadEntitlementType to folio
        if (oldVersion < 4) {
            if (tableExists(db, "article")) {
                db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
            }
            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
                // For installed rows (installedVersion above -1), isFree 1 becomes 'free' and
                // isFree 0 copies entitlementType. Any other isFree value, including NULL, gives
                // NULL because the CASE has no ELSE, and rows that are not installed keep NULL.
                db.execSQL("UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END WHERE `installedVersion` > -1;");
            }
        }
        // Version 5 adds priceAmountMicros and priceCurrencyCode fields to folio
        if (oldVersion < 5 && tableExists(db, "folio")) {
            db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
            db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
        }
        // Version 6 adds shouldPersist to the four part tables, set to 1 on every existing row,
        // and adds volumeId to the same tables.
        if (oldVersion < 6) {
            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `folio` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");
                // In folio, rows that are not installed (installedVersion -1) lose their
                // localRoot, and installed rows are marked as on the 'internal' volume. volumeId
                // in the other tables stays NULL.
                db.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;");
                db.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;");
            }
            if (tableExists(db, "article")) {
                db.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `article` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
            }
            if (tableExists(db, "section")) {
                db.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `section` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
            }
            if (tableExists(db, "otherfoliopart")) {
                db.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `otherfoliopart` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
            }
        }
        // Drop all tables when the cleanDataOnFirstUpgrade asset is present
        boolean cleanDataOnFirstUpgrade = false;
        // Same asset check as in upgradeViewer, made separately here; an IOException leaves the
        // flag false.
        try {
            cleanDataOnFirstUpgrade = Arrays.asList(MainApplication.getAppContext().getAssets().list("library")).contains("cleanDataOnFirstUpgrade");
        } catch (IOException e) {
        }
        // This runs after steps 2 to 6, so when the marker is present those steps migrate tables
        // that are then dropped. Only databases older than 7 are wiped, so one already at 7 or
        // above keeps its data even when the marker ships.
        if (oldVersion < 7 && cleanDataOnFirstUpgrade) {
            db.execSQL("DROP TABLE IF EXISTS `folio`;");
            db.execSQL("DROP TABLE IF EXISTS `article`;");
            db.execSQL("DROP TABLE IF EXISTS `otherfoliopart`;");
            db.execSQL("DROP TABLE IF EXISTS `section`;");
            db.execSQL("DROP TABLE IF EXISTS `foliodownload`;");
            db.execSQL("DROP TABLE IF EXISTS `sectiondownload`;");
            db.execSQL("DROP TABLE IF EXISTS `folioupdate`;");
            db.execSQL("DROP TABLE IF EXISTS `folioarchive`;");
            db.execSQL("DROP TABLE IF EXISTS `sectionupdate`;");
            db.execSQL("DROP TABLE IF EXISTS `subscription`;");
            db.execSQL("DROP TABLE IF EXISTS `foliopreviewrecord`;");
        }
    }

    /**
     * A saved entitlementTicket separates an upgrade from a fresh install when getOldVersion
     * returns 0.0.0.
     */
    private boolean oldPreferencesFound() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
        return prefs.getString("entitlementTicket", null) != null;
    }

    private Version getOldVersion() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        return Version.fromString(prefs.getString("oldViewerVersion", "0.0.0"));
    }

    /**
     * Stores the running VIEWER_VERSION as a string so the next getOldVersion reads it back
     * through Version.fromString. apply writes asynchronously.
     */
    private void setCurrentVersion() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString("oldViewerVersion", MainApplication.VIEWER_VERSION.toString());
        editor.apply();
    }

    private boolean tableExists(SQLiteDatabase db, String tableName) {
        // Matches any sqlite_master entry with that name. The cursor is closed on both paths, and
        // a null cursor counts as absent.
        Cursor cursor = db.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[] { tableName });
        if (cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Only queues the task; the done flag is written by the runnable after deleting, so calls made
     * before a queued run finishes can queue it again.
     */
    protected void cleanUpLegacyViewerFoliosIfNeeded() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        boolean cleanUpLegacyFoliosDone = prefs.getBoolean("cleanUpLegacyFoliosDone", false);
        if (!cleanUpLegacyFoliosDone) {
            // Clean up in a background task.
            _backgroundExecutor.execute(_cleanUpLegacyFolios);
        }
    }

    /**
     * Same pattern as the legacy clean-up, gated by cleanUpAbrilFoliosDone.
     */
    protected void cleanUpAbrilFoliosIfNeeded() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        boolean cleanUpAbrilFoliosDone = prefs.getBoolean("cleanUpAbrilFoliosDone", false);
        if (!cleanUpAbrilFoliosDone) {
            // Clean up in a background task.
            _backgroundExecutor.execute(_cleanUpAbrilFolios);
        }
    }
}
