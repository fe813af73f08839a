/*
 * Fetches the library preview image of one folio in one orientation as a background Operation.
 * doWork asks the distribution service for the preview URL and looks up that URL's file in the
 * image loader's disc cache. It downloads only when that file is missing, then keeps the file's
 * absolute path for getPreviewImagePath.
 */
package bravimex.hub.library.operation;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.distribution.DistributionService;
import bravimex.hub.folioview.controller.FolioViewUtils;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.model.Folio;
import bravimex.hub.model.Orientation;

import android.graphics.Bitmap;
import android.os.Process;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

public class LoadPreview extends Operation<Void> {
	@Inject
	ImageLoader _imageloader;
	private Folio _folio;
	private Orientation _orientation;
	private String _previewImagePath;

	@Inject
	FolioViewUtils _folioViewUtils;
	@Inject
	LibraryModel _libraryModel;
	@Inject
	DistributionService _distributionService;

	protected LoadPreview(Folio folio, Orientation orientation, int outWidth, int outHeight) {
		super(false);

		_folio = folio;
		_orientation = orientation;

		_imageloader = ImageLoader.getInstance();
	}

	/**
	 * Runs after the base class registers with the operation manager, then registers this
	 * operation with its folio as owner.
	 */
	@Override
	public void postConstruct() {
		super.postConstruct();
		setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable {

		String libraryPreviewURL = _distributionService.getLibraryPreviewURL(_folio, _orientation);

		File file = _imageloader.getDiscCache().get(libraryPreviewURL);

		if (!file.exists()) {
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] Starting download.", Process.myTid(), _folio.getId());
			// Blocks the worker thread until the load ends. The path recorded afterwards is the
			// cache file looked up above, not anything taken from the returned bitmap.
			Bitmap image = _imageloader.loadImageSync(libraryPreviewURL);
			if (image == null) {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download failed.", Process.myTid(), _folio.getId());
				// Reaches Operation.run as a failure: the exception is stored and the state
				// becomes FAILED. With the default terminal flag, the operation then completes
				// toward its owner.
				throw new FileNotFoundException(_folio.getId() + " download failed.");
			} else {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download success.", Process.myTid(), _folio.getId());
			}
		}

		// Set only when doWork returns normally, so it stays null before that and after a failed
		// download.
		this._previewImagePath = file.getAbsolutePath();

	}

	public String getPreviewImagePath() {
		return _previewImagePath;
	}

}
