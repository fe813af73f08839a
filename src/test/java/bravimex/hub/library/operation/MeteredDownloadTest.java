package bravimex.hub.library.operation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bravimex.hub.AppTestBase;
import bravimex.hub.R;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.model.Folio;
import bravimex.hub.model.PropertyChange;
import bravimex.hub.signal.Signal;
import bravimex.hub.utils.NetworkUtils;
import bravimex.hub.utils.PreferencesService;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import org.junit.Test;

import java.util.List;

/** A running download pauses when the network turns metered, unless downloads over one are always allowed. */
public class MeteredDownloadTest extends AppTestBase {

    /** Signals hold their handlers weakly; this keeps the test's. */
    private Signal.Handler<List<PropertyChange<Folio>>> _handler;

    /**
     * Downloads the free folio on Wi-Fi; once its first article is in, the device moves to a
     * mobile network and the app hears of it, on the download's own thread.
     */
    private Operation<?> downloadWhileTheNetworkTurnsMetered() throws Exception {
        useWifi();
        useStorage();
        final LibraryModel library = get(LibraryModel.class);
        library.update();
        assertTrue(waitFor(() -> library.getFolios().size() == 2 && library.getCurrentStateChangingOperation() == null, 10000));
        final Folio folio = library.getFolios().get("sample-free");
        _handler = new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> changes) {
                for (PropertyChange<Folio> change : changes) {
                    if ("isViewable".equals(change.getPropertyName()) && Boolean.TRUE.equals(change.getNewValue())) {
                        useMobile();
                        get(NetworkUtils.class).updateNetworkInfo();
                    }
                }
            }
        };
        folio.getChangedSignal().add(_handler);
        Operation<?> download = get(OperationFactory.class).createFolioDownload(folio);
        download.start(get(BackgroundExecutor.class));
        assertTrue(waitFor(() -> download.isPaused() || download.getState() == OperationState.COMPLETED, 10000));
        return download;
    }

    @Test
    public void meteredNetworkPausesTheDownload() throws Exception {
        Operation<?> download = downloadWhileTheNetworkTurnsMetered();
        assertTrue(download.isPaused());
        assertFalse(get(LibraryModel.class).getFolios().get("sample-free").isInstalled());
        // Resumed to its end, so that nothing of it runs on after the test.
        download.resume();
        assertTrue(waitFor(() -> download.getState() == OperationState.COMPLETED, 10000));
    }

    @Test
    public void downloadGoesOnWhenMeteredDataIsAllowed() throws Exception {
        get(PreferencesService.class).setBoolean(R.string.cellular_download_allowed_key, true);
        Operation<?> download = downloadWhileTheNetworkTurnsMetered();
        assertTrue(waitFor(() -> download.getState() == OperationState.COMPLETED, 10000));
        assertTrue(get(LibraryModel.class).getFolios().get("sample-free").isInstalled());
    }
}
