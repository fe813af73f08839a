package bravimex.hub;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.persistence.UpgradeHelper;
import bravimex.hub.utils.Version;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application
{
    public static final Version VIEWER_VERSION = new Version(32, 5, 6);

    /**
     * The minimum format version folios data format version that this version of the application
     * can support.
     */
    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);

    /**
     * @see #getAppContext()
     */
    private static Context _context;

    /**
     * @see #getCurrentActivity()
     */
    private static Activity _currentActivity;

    /**
     * @see #getApplication()
     */
    private static MainApplication _application;

    /**
     * @see #getApplicationGraph()
     */
    private ObjectGraph _graph;

    @Override
    public void onCreate()
    {
        // The statics are set before init, so graph creation, static injection and the upgrade can
        // call getAppContext() or getApplication().
        _context = this.getApplicationContext();
        _application = this;
        // init runs before super.onCreate, as its documentation describes.
        this.init();

        super.onCreate();
    }

    /**
     * Perform any initialization process needed for this application class.
     * This method serves as an easy-to-find location for application initialization that can
     * be run prior to calling {@link Application#onCreate()}.
     */
    protected void init()
    {
        _graph = ObjectGraph.create(this.getModules().toArray());
        // Fills the static @Inject fields of classes that the modules declare for static
        // injection.
        _graph.injectStatics();

        // Do early upgrade before we start doing anything else.
        this.getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();
    }

    /**
     * Sub-classes may override this method to add their module objects to the collection of
     * modules whose objects are injected during the scope of the application.
     * @return List of module objects to create a scoped ObjectGraph.
     */
    protected List<Object> getModules()
    {
        // Arrays.asList returns a fixed-size list. An override must build its own list, because
        // calling add on this result throws UnsupportedOperationException.
        return Arrays.asList(new Object[] { new ApplicationModule(this) });
    }

    public static Context getAppContext()
    {
        // Null until onCreate has run.
        return _context;
    }

    /**
     * @return Returns the currently displayed activity.
     */
    public static Activity getCurrentActivity()
    {
        // May be null, and it holds the activity until setCurrentActivity replaces it.
        return _currentActivity;
    }

    public static void setCurrentActivity(Activity activity)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", activity);
        _currentActivity = activity;
    }

    public static MainApplication getApplication()
    {
        return _application;
    }

    public static String getResourceString(int resID)
    {
        // Throws NullPointerException if called before onCreate has set the context.
        return getAppContext().getResources().getString(resID);
    }

    public ObjectGraph getApplicationGraph()
    {
        return _graph;
    }
}
