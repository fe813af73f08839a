/*
 * Creates StorageLocation objects for callers in this package. The File variant returns null when
 * directory or marker-file setup throws IOException; a null file still throws
 * NullPointerException.
 */
package bravimex.hub.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageLocationFactory
{
	@Inject
	public StorageLocationFactory()
	{
	}

	StorageLocation createStorageLocation(File file)
	{
		StorageLocation storageLocation = null;

		try
		{
			storageLocation = new StorageLocation(file);
		}
		catch (IOException e)
		{
			// storageLocation == null already, return that...
		}

		return storageLocation;
	}

	StorageLocation createStorageLocation(String volumeId, long totalBytes)
	{
		return new StorageLocation(volumeId, totalBytes);
	}

}
