package bravimex.hub.library;

import bravimex.hub.MainApplication;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.folioview.FolioActivity;
import bravimex.hub.model.Folio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The FolioOpenController is a singleton to handle the configuration setting "AutoOpenFolioAfterDownload".
 * The setting is lazily loaded the first time it is needed and then cached, and FolioOpenController
 * handles opening folios.
 */
@Singleton
public class FolioOpenController
{
    /**
     * The service that lets us know whether the user decided to let us auto open.
     */
    @Inject
    SettingsService _settingsService;

    /**
     * Cached configuration value for auto open after download.
     */
    private Boolean _autoOpenConfig = null;

    /**
     * _settingsService is filled only after construction, so it is still null inside this
     * constructor.
     */
    @Inject
    public FolioOpenController()
    {}

    /**
     * Determine whether a folio can be auto opened.
     * @param folio The folio we are checking for.
     * @return true if autoOpen is configured on and the folio is viewable, otherwise false.
     */
    public boolean canAutoOpenFolio(Folio folio)
    {
        // The setting is read only once. A missing value is cached as false, so the settings
        // service is not asked again.
        if (_autoOpenConfig == null)
        {
            _autoOpenConfig = _settingsService.getBoolean("AutoOpenFolioAfterDownload");
            if (_autoOpenConfig == null)
            {
                _autoOpenConfig = Boolean.FALSE;
            }
        }

        // _autoOpenConfig cannot be null here, so unboxing does not throw.
        return _autoOpenConfig && folio.isViewable();
    }

    /**
     * Launch the folio's FolioActivity.
     * @param folio The folio we are opening.
     */
    public void openFolio(Folio folio)
    {
        // Opens over whichever activity is current. If there is none, the request is only logged.
        Activity activity = MainApplication.getCurrentActivity();

        if (activity != null)
        {
            Intent folioActivityIntent = new Intent(activity, FolioActivity.class);
            // The two overloads pass different extras: "folioId" here, and a file URI under
            // "folio_dir" below.
            folioActivityIntent.putExtra("folioId", folio.getId());
            // Brings an existing FolioActivity forward instead of starting another one.
            folioActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(folioActivityIntent);
        }
        else
        {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }

    /**
     * Launch the folio's FolioActivity.
     * @param folioDir The folio's directory we are opening.
     */
    public void openFolio(File folioDir)
    {
        Activity activity = MainApplication.getCurrentActivity();

        if (activity != null)
        {
            Intent folioActivityIntent = new Intent(activity, FolioActivity.class);
            folioActivityIntent.putExtra("folio_dir", Uri.fromFile(folioDir));
            folioActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(folioActivityIntent);
        }
        else
        {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }
}
