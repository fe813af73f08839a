/*
 * Stores preview bitmaps as PNG files in a directory and tracks each in a database row, matched by
 * folio id, orientation, width and height. getPreview and cachePreview both look the row up first;
 * a row whose version differs from the folio's server version, or whose file is gone, counts as a
 * miss and is dropped on read, or replaced on write. Writes go to a new temp file before the row
 * is pointed at it, and replaced or dropped files are deleted on the background executor. All
 * cache methods hold the instance lock, except that getPreview decodes its file outside it.
 */
package bravimex.hub.library.preview;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.image.RefCountedBitmap;
import bravimex.hub.model.Folio;
import bravimex.hub.persistence.ApplicationOpenHelper;
import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.factories.StreamFactory;

import android.graphics.Bitmap;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps previews as PNG files in one directory, with a FolioPreviewRecord per file that names the
 * folio, orientation and size it holds and the folio's server version when it was written. A
 * record whose version no longer matches the folio is dropped on lookup, so an updated folio gets
 * its preview fetched again. getPreview returns a newly decoded bitmap that the caller owns.
 */
public class DiskPreviewCache implements PreviewCache {
	private final File _directory;
	private final RecordManager _recordManager;
	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	private final BitmapFactory _bitmapFactory;
	private final BackgroundExecutor _executor;

	public DiskPreviewCache(File directory, RecordManager recordManager, FileUtils fileUtils, StreamFactory streamFactory,
			BitmapFactory bitmapFactory, BackgroundExecutor executor) {
		_directory = directory;
		_recordManager = recordManager;
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_bitmapFactory = bitmapFactory;
		_executor = executor;
	}

	/**
	 * Returns null on any miss, including a failed lookup; only the record check runs under the
	 * lock, so decoding a large file does not block other cache calls.
	 */
	@Override
	public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
		File file;
		synchronized (this) {
			FolioPreviewRecord record = findRecord(descriptor);
			if (record == null) {
				return null;
			}
			if (record.version != descriptor.folio.getCurrentServerVersion() || record.cachedImageFile == null
					|| !record.cachedImageFile.exists()) {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Disk Cache] [%s] Dropping stale record.", descriptor);
				deleteRecord(record);
				return null;
			}
			file = record.cachedImageFile;
		}
		// Thread.interrupted also clears the flag, so the interrupt is passed on only as the
		// exception.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		return _bitmapFactory.decodeFile(file.getPath());
	}

	@Override
	public synchronized void cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) {
		// An up-to-date record with its file present makes this a no-op; otherwise a new file is
		// written and the record, new or existing, is pointed at it.
		int version = descriptor.folio.getCurrentServerVersion();
		FolioPreviewRecord record = findRecord(descriptor);
		if (record != null && record.version == version && record.cachedImageFile != null && record.cachedImageFile.exists()) {
			return;
		}

		File file = null;
		OutputStream out = null;
		try {
			_fileUtils.ensureDirExists(_directory);
			file = _fileUtils.createTempFile("preview", ".png", _directory);
			out = _streamFactory.createFileOutputStream(file, false);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			if (!bitmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out)) {
				throw new IOException("Could not encode preview " + descriptor);
			}
			// Clearing the reference after closing keeps the catch block from closing the stream a
			// second time.
			out.close();
			out = null;

			File oldFile = null;
			if (record == null) {
				record = new FolioPreviewRecord();
				record.folioId = descriptor.folio.getId();
				record.orientation = descriptor.orientation;
				record.width = descriptor.dimensions.width;
				record.height = descriptor.dimensions.height;
			} else {
				// The old file is kept until the record points at the new one, so a saved record
				// never names a missing or half-written file.
				oldFile = record.cachedImageFile;
			}
			record.version = version;
			record.cachedImageFile = file;
			_recordManager.save(record);
			// A record that was missing or failed to save leaves the old file in place.
			deleteInBackground(oldFile);
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Disk Cache] [%s] Cached to %s.", descriptor, file);
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Cache] [%s] Could not cache preview.", descriptor);
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			// On any failure the new file is discarded and the existing record, if any, keeps its
			// earlier file.
			deleteInBackground(file);
		}
	}

	@Override
	public synchronized void trimCache(List<Folio> foliosToKeep) {
		// Records for folios not in the list are deleted with their files; a failed query leaves
		// the cache as it was.
		Set<String> idsToKeep = MemoryPreviewCache.folioIds(foliosToKeep);
		try {
			for (FolioPreviewRecord record : _recordManager.getAll()) {
				if (!idsToKeep.contains(record.folioId)) {
					deleteRecord(record);
				}
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Cache] Could not trim the cache.");
		}
	}

	/**
	 * A database error is logged and treated as a miss, so callers never see the exception.
	 */
	private FolioPreviewRecord findRecord(PreviewDescriptor descriptor) {
		try {
			return _recordManager.find(descriptor);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Cache] [%s] Record lookup failed.", descriptor);
			return null;
		}
	}

	/**
	 * The file is deleted only once its record is gone; if the delete fails both remain.
	 */
	private void deleteRecord(FolioPreviewRecord record) {
		try {
			_recordManager.delete(record);
			deleteInBackground(record.cachedImageFile);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Cache] Could not delete the record for %s.", record.folioId);
		}
	}

	/**
	 * Null is ignored, which covers records without a file and failures before the temp file was
	 * created.
	 */
	private void deleteInBackground(final File file) {
		if (file != null) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					file.delete();
				}
			});
		}
	}

	/**
	 * Reads and writes the FolioPreviewRecord table, creating it on first use.
	 */
	public static class RecordManager {
		private final ApplicationOpenHelper _helper;
		private Dao<FolioPreviewRecord, Integer> _dao = null;

		public RecordManager(ApplicationOpenHelper helper) {
			_helper = helper;
		}

		/**
		 * Synchronized so concurrent first calls create the table and the Dao only once.
		 */
		private synchronized Dao<FolioPreviewRecord, Integer> getDao() throws SQLException {
			if (_dao == null) {
				TableUtils.createTableIfNotExists(_helper.getConnectionSource(), FolioPreviewRecord.class);
				_dao = DaoManager.createDao(_helper.getConnectionSource(), FolioPreviewRecord.class);
			}
			return _dao;
		}

		public FolioPreviewRecord find(PreviewDescriptor descriptor) throws SQLException {
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("folioId", descriptor.folio.getId());
			values.put("orientation", descriptor.orientation);
			values.put("width", descriptor.dimensions.width);
			values.put("height", descriptor.dimensions.height);
			// The Args variant passes every value as a ? argument.
			List<FolioPreviewRecord> records = getDao().queryForFieldValuesArgs(values);
			// Only the first match is returned when several rows share the same folio, orientation
			// and size.
			return records.isEmpty() ? null : records.get(0);
		}

		public List<FolioPreviewRecord> getAll() throws SQLException {
			return getDao().queryForAll();
		}

		public void save(FolioPreviewRecord record) throws SQLException {
			getDao().createOrUpdate(record);
		}

		public void delete(FolioPreviewRecord record) throws SQLException {
			getDao().delete(record);
		}
	}
}
