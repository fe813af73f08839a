/*
 * Describes one storage directory, or a volume known only by ID and size, with its identity,
 * capacity and free space. The File constructor injects its helpers and makes sure the directory
 * exists. Outside the app's own external files directory, it reads or writes a .volumeid file
 * holding a random UUID, so the same volume keeps its ID between runs, and it adds a .nomedia
 * file. The other constructor has no file, so free space is 0 and total size is whatever was
 * passed in.
 */
package bravimex.hub.utils;

import bravimex.hub.MainApplication;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;

import com.google.common.base.Charsets;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

public class StorageLocation
{
	private final File _file;

	@Inject FileUtils _fileUtils;
	@Inject StorageUtils _storageUtils;

	private String _volumeId = null;
	private Long _totalBytes = null;
	private final boolean _isInternal;

	StorageLocation(File file) throws IOException
	{
		// Injection runs first because _fileUtils is used below; it also happens before the null
		// check.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		if (file == null)
		{
			throw new NullPointerException("file must not be null");
		}

		_file = file;
		_isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));

		_fileUtils.ensureDirExists(_file);

		if (!_isInternal)
		{
			File volumeIdFile = _fileUtils.createFile(_file, ".volumeid");
			boolean needToCreate = true;

			// Try to read volume ID contents out and assume it as a unique identifier for this storage location.
			if (volumeIdFile.exists())
			{
				try
				{
					String volumeId = _fileUtils.readFirstLine(volumeIdFile, Charsets.UTF_8);

					// An empty .volumeid file gives a null first line and is treated as missing,
					// so a new ID replaces it.
					if (volumeId == null)
					{
						needToCreate = true;
					}
					else
					{
						needToCreate = false;
						_volumeId = volumeId;
					}
				}
				catch (IOException ex)
				{
					DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
					needToCreate = true;
				}
			}

			if (needToCreate)
			{
				String volumeId = UUID.randomUUID().toString();

				try
				{
					_fileUtils.write(volumeId.getBytes(Charsets.UTF_8), volumeIdFile);
					_volumeId = volumeId;
				}
				catch (IOException ex)
				{
					DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
					// Rethrowing aborts construction, so no file-backed external location exists
					// without a stored volume ID; StorageLocationFactory turns this into a null
					// result.
					throw ex;
				}
			}

			// The .nomedia file excludes this directory from the MediaScanner
			File nomediaFile = _fileUtils.createFile(_file, ".nomedia");
			if (!nomediaFile.exists())
			{
				try
				{
					_fileUtils.touch(nomediaFile);
				}
				catch (IOException ex)
				{
					DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
					throw ex;
				}
			}
		}
		else
		{
			_volumeId = "internal";
		}
	}

	StorageLocation(String volumeId, long totalBytes)
	{
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_volumeId = volumeId;
		_totalBytes = totalBytes;
		_isInternal = false; // If we don't know what the file is, assume it is not internal.
		_file = null; // If we were given a volume id and total bytes, we can't be sure of the local file
	}

	public boolean canWrite()
	{
		return _fileUtils.canWriteCompat(_file);
	}

	public String getVolumeId()
	{
		return _volumeId;
	}

	public long getTotalBytes()
	{
		if (_totalBytes == null)
		{
			// Computed on the first call and cached, so later changes to the volume's size are not
			// seen.
			_totalBytes = _file == null ? 0L : _file.getTotalSpace();
		}

		return _totalBytes;
	}

	public long getFreeBytes()
	{
		return _file == null ? 0L : _file.getUsableSpace();
	}

	public File getFile()
	{
		return _file;
	}

	public boolean isInternal()
	{
		return _isInternal;
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(_file, _volumeId);
	}

	@Override
	public boolean equals(Object other)
	{
		boolean equal = false;

		if (other instanceof StorageLocation)
		{
			StorageLocation otherLocation = (StorageLocation) other;
			// Equality and hashCode use only the file and the volume ID, so two file-less
			// locations match when their IDs match, whatever their byte counts.
			equal = Objects.equal(_file, otherLocation._file) && Objects.equal(_volumeId, otherLocation._volumeId);
		}

		return equal;
	}

	@Override
	public String toString()
	{
		return com.google.common.base.MoreObjects.toStringHelper(this)
		              .add("file", _file)
		              .add("volumedId", _volumeId)
		              .toString();
	}
}
