package bravimex.hub.library.preview;

import bravimex.hub.MainApplication;
import bravimex.hub.distribution.DistributionService;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.model.Folio;
import bravimex.hub.model.Orientation;
import bravimex.hub.persistence.ApplicationOpenHelper;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.factories.StreamFactory;

import android.content.Context;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the dependencies needed to create the caches, providers and
 * prefetchers used by {@link FolioPreviewProvider}.
 */
@Singleton
public class FolioPreviewProviderDependencyFactory {
    /**
     * This field is set only after the constructor returns. createDiskCache reads it, so it must
     * not be called before member injection.
     */
    @Inject
    ApplicationOpenHelper _helper;

    private final SignalFactory _signalFactory;
    private final BackgroundExecutor _executor;
    private final FileUtils _fileUtils;
    private final BitmapFactory _bitmapFactory;
    private final StreamFactory _streamFactory;
    private final DistributionService _distributionService;

    @Inject
    public FolioPreviewProviderDependencyFactory(SignalFactory signalFactory, BackgroundExecutor executor,
            FileUtils fileUtils, BitmapFactory bitmapFactory, StreamFactory streamFactory,
            DistributionService distributionService) {
        _signalFactory = signalFactory;
        _executor = executor;
        _fileUtils = fileUtils;
        _bitmapFactory = bitmapFactory;
        _streamFactory = streamFactory;
        _distributionService = distributionService;
    }

    /**
     * Gets the location to store cache files on disk.
     * 
     * @return Directory to store cache files.
     */
    private static File getCacheDirectory() {
        // getDir creates the directory if it is absent, and MODE_PRIVATE keeps it private to the
        // app. Every call returns the same directory, so disk caches created here share it.
        return MainApplication.getAppContext().getDir("FolioPreviewProviderCache", Context.MODE_PRIVATE);
    }

    /**
     * Creates a preview cache that interacts with the file system.
     * 
     * @return Cache for writing/loading preview images from disk.
     */
    public PreviewCache createDiskCache() {
        // The record manager is built from the injected helper, so it depends on member injection
        // having run.
        return new DiskPreviewCache(getCacheDirectory(), new DiskPreviewCache.RecordManager(_helper), _fileUtils,
                _streamFactory, _bitmapFactory, _executor);
    }

    /**
     * Creates a preview cache that interacts with an in-memory cache.
     * 
     * @return Cache for writing/loading preview images from memory.
     */
    public PreviewCache createMemoryCache() {
        // Each call returns a new, independent cache. The singleton provider calls this only once.
        return new MemoryPreviewCache();
    }

    /**
     * Creates a preview provider that loads previews from the network.
     */
    public PreviewProvider createRemotePreviewProvider() {
        return new RemotePreviewProvider(_distributionService, _bitmapFactory);
    }

    /**
     * Each call returns a new prefetcher. The caller owns it and must cancel the previous one
     * before replacing it.
     */
    public PreviewPrefetcher createPreviewPrefetcher(PreviewCache targetCache, FolioPreviewProvider previewProvider,
            PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator, int portraitWidth, int landscapeWidth,
            List<Folio> folioPriorityList, Orientation highPriorityOrientation) {
        return new PreviewPrefetcher(targetCache, previewProvider, priorityGenerator, portraitWidth, landscapeWidth,
                folioPriorityList, highPriorityOrientation, _signalFactory, _executor);
    }

}
