package bravimex.hub.library;

import bravimex.hub.library.preview.FolioPreviewProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory which creates the caching strategy used to manage preview data when
 * users scroll through a {@link CoverGridView}. The caching strategies returned
 * from this factory are heavily tied to the {@link FolioPreviewProvider}
 * singleton.
 *
 * @see PreviewCachingStrategy
 * @see FolioPreviewProvider
 */
@Singleton
public class PreviewCachingStrategyFactory {

    @Inject FolioPreviewProvider _folioPreviewProvider;

    @Inject public PreviewCachingStrategyFactory() {
        return;
    }

    /**
     * Returns a {@link PreviewCachingStrategy} instance hooked onto the given
     * {@link CoverGridView}.
     *
     * @param view {@link CoverGridView} to hook the strategy onto.
     * @return fully initialized {@link PreviewCachingStrategy} instance which
     *         is capable of manipulating the {@link FolioPreviewProvider}
     *         singleton.
     */
    public PreviewCachingStrategy create(CoverGridView view) {
        return new PreviewCachingStrategy(view, _folioPreviewProvider);
    }
}
