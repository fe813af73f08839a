package bravimex.hub.utils.factories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Wrapper around the instantiation of many stream-based classes, to allow us to use dependency injection.
 */
@Singleton
public class StreamFactory {
	
	@Inject
	public StreamFactory() {
	}

	public InputStream createFileInputStream(File file) throws FileNotFoundException {
		return new BufferedInputStream(new FileInputStream(file));
	}
	
	/**
	 * bufferSize must be positive, or BufferedInputStream throws IllegalArgumentException.
	 */
	public InputStream createFileInputStream(File file, int bufferSize) throws FileNotFoundException {
		return new BufferedInputStream(new FileInputStream(file), bufferSize);
	}
	
	/**
	 * The monitor wraps the buffered stream, so it counts bytes handed to the caller, not bytes
	 * read from disk.
	 */
	public MonitoredInputStream createMonitoredFileInputStream(File file, int bufferSize) throws FileNotFoundException {
		return new MonitoredInputStream(createFileInputStream(file, bufferSize));
	}
	
	/**
	 * With append false an existing file is truncated; a missing file is created.
	 */
	public OutputStream createFileOutputStream(File file, boolean append) throws FileNotFoundException {
		return new BufferedOutputStream(new FileOutputStream(file, append));
	}
	
	public OutputStream createFileOutputStream(File file, boolean append, int bufferSize) throws FileNotFoundException {
		return new BufferedOutputStream(new FileOutputStream(file, append), bufferSize);
	}
	
	public ZipInputStream createZipInputStream(InputStream inputStream) {
		return new ZipInputStream(inputStream);
	}
	
	/**
	 * Returns a new digest on every call, because a MessageDigest keeps state between updates.
	 */
	public MessageDigest getMD5Digest() throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("MD5");
	}
	
	
	/**
	 * Simple wrapper that allows us to subclass io streams and monitor their progress. To monitor progress,
	 * you must wrap the raw stream with another implementation of InputStream that counts how many bytes
	 * have been read from the input stream.
	 */
	public static class MonitoredInputStream extends InputStream {
		/**
		 * _bytesRead is the running total of bytes returned by the read calls.
		 */
		private final InputStream _in;
		private int _bytesRead = 0;
		
		public MonitoredInputStream(InputStream in) throws FileNotFoundException {
			_in = in;
		}

		@Override
		public int read() throws IOException {
			int val = _in.read();
			// -1 marks the end of the stream and adds nothing to the count.
			if (val != -1) {
				_bytesRead++;
			}
			return val;
		}
		
	    @Override
	    public int read(byte[] buffer) throws IOException {
	    	int val = _in.read(buffer);
	    	if (val != -1) {
	    		_bytesRead += val;
	    	}
	    	return val;
	    }

		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
			int val = _in.read(buffer, byteOffset, byteCount);
			if (val != -1) {
				_bytesRead += val;
			}
			return val;
		}
		
		@Override
		public void close() throws IOException {
			// Closing also closes the wrapped buffered stream and the file beneath it.
			_in.close();
			super.close();
		}
	}
}
