/*
 * Fetches one preview over HTTP and scales it. The URL comes from the distribution service, and
 * the whole response body is read into memory before decoding. A missing URL, a failed status, an
 * I/O error or an undecodable body each give null. Only an interrupt that arrives during the read
 * is raised, and only after the read has finished.
 */
package bravimex.hub.library.preview;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.distribution.DistributionService;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.image.RefCountedBitmap;
import bravimex.hub.utils.HttpUtils;

import android.graphics.Bitmap;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a folio's preview from the distribution server and scales it to the descriptor's width
 * (and height, when the descriptor gives one). The returned bitmap's reference belongs to the
 * caller.
 */
public class RemotePreviewProvider implements PreviewProvider {
	/**
	 * Both values are in milliseconds: 10 s to connect and 60 s for each blocking read.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 60000;

	private final DistributionService _distributionService;
	private final BitmapFactory _bitmapFactory;

	public RemotePreviewProvider(DistributionService distributionService, BitmapFactory bitmapFactory) {
		_distributionService = distributionService;
		_bitmapFactory = bitmapFactory;
	}

	@Override
	public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
		String url = _distributionService.getLibraryPreviewURL(descriptor.folio, descriptor.orientation);
		// The service has no preview URL for this folio and orientation, so this provider has
		// nothing.
		if (url == null) {
			return null;
		}

		byte[] data;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			int status = connection.getResponseCode();
			// The early return still passes through the finally block below, which disconnects.
			if (!HttpUtils.isHttpSuccessful(status)) {
				DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, "[Remote] [%s] Server answered %d.", descriptor, status);
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				data = ByteStreams.toByteArray(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "[Remote] [%s] Fetch failed.", descriptor);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		// A network read can't be interrupted, so an interrupt that came meanwhile is honoured here.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}

		// The data array was filled inside the try block, since every failure path there has
		// already returned.
		RefCountedBitmap decoded = _bitmapFactory.decodeByteArray(data, 0, data.length);
		if (decoded == null || descriptor.dimensions.width <= 0) {
			return decoded;
		}
		Bitmap bitmap = decoded.getBitmap();
		int width = descriptor.dimensions.width;
		// With no height given, the height follows the image's aspect ratio. For a 600x800 image
		// at width 300 it is 800*300/600 = 400. For a 2000x3 image at width 100 it is 0.15, which
		// rounds to 0 and is raised to 1.
		int height = descriptor.dimensions.height > 0 ? descriptor.dimensions.height
				: Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
		RefCountedBitmap scaled = _bitmapFactory.createScaledBitmap(decoded, width, height);
		// The decoded reference is released only when the factory returned a different bitmap, so
		// the caller gets exactly one reference. If the factory returned the same bitmap,
		// releasing it would drop the reference the caller is meant to own.
		if (scaled != decoded) {
			decoded.release();
		}
		return scaled;
	}
}
