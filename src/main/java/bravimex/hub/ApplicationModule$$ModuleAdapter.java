/*
 * Registers ApplicationModule's provider methods with a Dagger 1 object graph. Each key is a fully
 * qualified type name, mapped to a Binding whose get() calls the matching module method. The
 * constructor passes Dagger the module's members-injection keys, its static-injection classes and
 * its flags. getBindings then fills the graph's map with twelve adapters, all sharing the module
 * instance held by the ModuleAdapter base class. Adapters whose provider method takes an argument
 * resolve it in attach(Linker) and report it from getDependencies, so linking must happen before
 * their get() runs. The singleton flag given to each Binding mirrors the @Singleton marks on the
 * module's methods.
 */
package bravimex.hub;

import bravimex.hub.auth.AuthenticationProvider;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.content.overlays.AnimatorSetFactory;
import bravimex.hub.folioview.controller.FolioViewUtils;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.library.operation.BaseFolioDownload;
import bravimex.hub.library.operation.BaseSectionDownload;
import bravimex.hub.library.operation.DownloadManager;
import bravimex.hub.library.operation.FolioArchive;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;
import bravimex.hub.model.OtherFolioPart;
import bravimex.hub.model.Section;
import bravimex.hub.model.Subscription;
import bravimex.hub.pdf.MuPdfLibrary;
import bravimex.hub.persistence.ApplicationOpenHelper;
import bravimex.hub.signal.collection.SignalingArrayList;
import bravimex.hub.signal.collection.SignalingHashMap;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  /**
   * Each entry is "members/" plus a class's binary name, so nested classes use '$'. For example,
   * OverlayActionTasks.OpenLinkActionTask becomes
   * "members/...OverlayActionTasks$OpenLinkActionTask". The graph accepts ObjectGraph.inject() and
   * get() only for classes listed here. The list mirrors the module's injects attribute, so adding
   * a class to one means adding it to the other.
   */
  private static final String[] INJECTS = { "members/bravimex.hub.utils.ActivityLifecycleService", "members/bravimex.hub.utils.AlertUtils", "members/bravimex.hub.analytics.AnalyticsAppStartCloseMonitor", "members/bravimex.hub.jsapi.AnalyticsApi", "members/bravimex.hub.analytics.AnalyticsFolioController", "members/bravimex.hub.analytics.AnalyticsOverlayTrackingMonitor", "members/bravimex.hub.persistence.ApplicationOpenHelper", "members/bravimex.hub.model.Article", "members/bravimex.hub.folioview.controller.ArticleContentViewController", "members/bravimex.hub.folioview.view.ArticleInfoView", "members/bravimex.hub.library.operation.ArticleParse", "members/bravimex.hub.folioview.controller.ArticleViewController", "members/bravimex.hub.content.AssetView", "members/bravimex.hub.auth.AuthenticationFragment", "members/bravimex.hub.auth.AuthenticationHandler", "members/bravimex.hub.auth.AuthenticationHandlerFactory", "members/bravimex.hub.auth.AuthProgressDialogFactory", "members/bravimex.hub.content.overlays.BackgroundAudioService", "members/bravimex.hub.utils.concurrent.BackgroundExecutor", "members/bravimex.hub.image.BitmapFactory", "members/bravimex.hub.image.BitmapPool", "members/bravimex.hub.utils.BitmapUtils", "members/bravimex.hub.content.overlays.ButtonOverlayView", "members/bravimex.hub.configuration.SettingsService", "members/bravimex.hub.content.ContentFactory", "members/bravimex.hub.content.delegates.ContentLifecycleDelegateFactory", "members/bravimex.hub.folioview.model.ContentViewModel", "members/bravimex.hub.library.CoverGridView", "members/bravimex.hub.library.CoverView", "members/bravimex.hub.content.overlays.CrossfadeOverlayView", "members/bravimex.hub.content.CrossfadeView", "members/bravimex.hub.content.overlays.CustomVideoControls", "members/bravimex.hub.content.overlays.CustomVideoView", "members/bravimex.hub.jsapi.DeviceApi", "members/bravimex.hub.jsapi.ConfigurationApi", "members/bravimex.hub.utils.DeviceUtils", "members/bravimex.hub.jsapi.DialogApi", "members/bravimex.hub.entitlement.DirectEntitlementParser", "members/bravimex.hub.entitlement.DirectEntitlementService", "members/bravimex.hub.distribution.DistributionService", "members/bravimex.hub.webview.DpsAbstractWebView", "members/bravimex.hub.webview.DpsWebViewClient", "members/bravimex.hub.webview.DpsWebViewGestureListener", "members/bravimex.hub.webview.DpsWebViewJavascriptInterface", "members/bravimex.hub.library.EntitlementBannerView", "members/bravimex.hub.entitlement.EntitlementService", "members/bravimex.hub.entitlement.EntitlementXmlParser", "members/bravimex.hub.utils.ExternalIntentHandler", "members/bravimex.hub.utils.FileUtils", "members/bravimex.hub.model.Folio", "members/bravimex.hub.folioview.FolioActivity", "members/bravimex.hub.library.operation.FolioArchive", "members/bravimex.hub.utils.FolioDescriptorUtils", "members/bravimex.hub.model.FolioFactory", "members/bravimex.hub.jsapi.FolioDataApi", "members/bravimex.hub.library.operation.FolioDownload", "members/bravimex.hub.library.FolioOpenController", "members/bravimex.hub.library.operation.FolioParse", "members/bravimex.hub.library.preview.FolioPreviewProvider", "members/bravimex.hub.library.preview.FolioPreviewProviderDependencyFactory", "members/bravimex.hub.library.operation.FolioPurchase", "members/bravimex.hub.library.operation.FolioUpdate", "members/bravimex.hub.folioview.controller.FolioViewController", "members/bravimex.hub.folioview.model.FolioViewModel", "members/bravimex.hub.folioview.controller.FolioViewUtils", "members/bravimex.hub.foliomodel.parser.FolioXmlReader", "members/bravimex.hub.library.operation.GetFolioInfo", "members/bravimex.hub.content.overlays.FullscreenCustomVideoControls", "members/bravimex.hub.content.overlays.FullscreenVideoActivity", "members/bravimex.hub.HtmlLibraryFragment", "members/bravimex.hub.library.HtmlLibraryView", "members/bravimex.hub.content.HtmlAssetView", "members/bravimex.hub.net.HttpUrlConnectionFactory", "members/bravimex.hub.utils.HttpUtils", "members/bravimex.hub.content.overlays.ImageOverlayView", "members/bravimex.hub.content.overlays.ImagePanOverlayView", "members/bravimex.hub.content.overlays.ImageSequenceOverlayView", "members/bravimex.hub.webview.JavascriptEventToViewerGesture", "members/bravimex.hub.jsapi.JsApiMediator", "members/bravimex.hub.utils.JsonUtils", "members/bravimex.hub.LibraryActivity", "members/bravimex.hub.jsapi.LibraryApi", "members/bravimex.hub.jsapi.LibraryApiMediator", "members/bravimex.hub.library.model.LibraryModel", "members/bravimex.hub.library.operation.LibraryUpdate", "members/bravimex.hub.library.model.LibraryViewModel", "members/bravimex.hub.library.operation.LoadPreview", "members/bravimex.hub.logging.LoggingService", "members/bravimex.hub.content.MediaPlaybackManager", "members/bravimex.hub.utils.MediaUtils", "members/bravimex.hub.content.MemoryManager", "members/bravimex.hub.persistence.ModelObjectCache", "members/bravimex.hub.content.overlays.MultiStateOverlayView", "members/bravimex.hub.NativeLibraryFragment", "members/bravimex.hub.folioview.controller.NavigationController", "members/bravimex.hub.utils.NetworkUtils", "members/bravimex.hub.utils.NotificationHelper", "members/bravimex.hub.analytics.OmnitureTracker", "members/bravimex.hub.library.operation.OperationFactory", "members/bravimex.hub.library.operation.OperationManager", "members/bravimex.hub.model.OtherFolioPart", "members/bravimex.hub.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", "members/bravimex.hub.content.overlays.binding.OverlayActionTasks$ParallelActionTask", "members/bravimex.hub.content.overlays.binding.OverlayBindingActionService", "members/bravimex.hub.analytics.overlays.OverlayStartTracker", "members/bravimex.hub.analytics.overlays.OverlayTracker", "members/bravimex.hub.library.operation.PartDownload", "members/bravimex.hub.pdf.PdfManager", "members/bravimex.hub.persistence.PersistenceManager", "members/bravimex.hub.library.operation.PersistenceUtils", "members/bravimex.hub.library.PreviewCachingStrategyFactory", "members/bravimex.hub.utils.PreferencesService", "members/bravimex.hub.purchasing.PurchasingServiceFactory", "members/bravimex.hub.jsapi.ReadingApi", "members/bravimex.hub.jsapi.ReadingApiMediator", "members/bravimex.hub.library.operation.RegisterReceipt", "members/bravimex.hub.content.RendererFactory", "members/bravimex.hub.utils.RenditionUtils", "members/bravimex.hub.content.overlays.ScrollableFrameOverlayView", "members/bravimex.hub.utils.factories.ScrollerFactory", "members/bravimex.hub.folioview.view.ScrollView2D", "members/bravimex.hub.placeholder.SdcardBrowserActivity", "members/com.adobe.dps.sdk.ViewerSdkService$SdkBinder", "members/bravimex.hub.model.Section", "members/bravimex.hub.library.operation.SectionDownload", "members/bravimex.hub.library.operation.SectionUpdate", "members/bravimex.hub.library.settings.SettingsActivity", "members/bravimex.hub.jsapi.SettingsApi", "members/bravimex.hub.library.settings.SettingsFragment", "members/bravimex.hub.utils.SharedPreferencesFactory", "members/bravimex.hub.signal.SignalFactory", "members/bravimex.hub.library.operation.SignIn", "members/bravimex.hub.library.operation.SignOut", "members/bravimex.hub.utils.StorageLocation", "members/bravimex.hub.utils.StorageLocationFactory", "members/bravimex.hub.library.settings.StorageSelectorFragment", "members/com.nostra13.universalimageloader.utils.StorageUtils", "members/bravimex.hub.webview.InAppBrowserFragment", "members/bravimex.hub.content.overlays.SlideshowAnimator", "members/bravimex.hub.library.operation.StackDownloadManager", "members/bravimex.hub.utils.factories.StreamFactory", "members/bravimex.hub.model.Subscription", "members/bravimex.hub.library.operation.Subscribe", "members/bravimex.hub.jsapi.TransactionApi", "members/bravimex.hub.utils.concurrent.ThreadUtils", "members/bravimex.hub.folioview.toc.TocListAdapter", "members/bravimex.hub.folioview.toc.TocListView", "members/bravimex.hub.folioview.toc.TocListItemView", "members/bravimex.hub.analytics.TrackerService", "members/bravimex.hub.analytics.TrackerServiceUtils", "members/android.support.v4.util.TimeUtils", "members/bravimex.hub.persistence.UpgradeHelper", "members/bravimex.hub.analytics.overlays.VideoOverlayTracker", "members/bravimex.hub.content.overlays.VideoOverlayView", "members/bravimex.hub.folioview.model.VideoOverlayViewModel", "members/bravimex.hub.folioview.controller.ViewControllerFactory", "members/com.adobe.dps.sdk.ViewerSdkService", "members/bravimex.hub.utils.factories.ViewFactory", "members/bravimex.hub.library.operation.ViewFolio", "members/bravimex.hub.content.overlays.web.WebOverlayView", "members/bravimex.hub.InAppBrowserActivity", "members/bravimex.hub.web.WebViewUtils" };
  private static final Class<?>[] STATIC_INJECTIONS = { BitmapFactory.class, FolioViewUtils.class, BaseFolioDownload.class, BaseSectionDownload.class, FolioArchive.class, Article.class, Folio.class, MuPdfLibrary.class, OtherFolioPart.class, Section.class, SignalingHashMap.class, SignalingArrayList.class, Subscription.class, ARApp.class };
  /**
   * Empty because the module includes no other modules.
   */
  private static final Class<?>[] INCLUDES = {  };

  public ApplicationModule$$ModuleAdapter() {
    // The arguments, in order, are: injectable keys, static-injection classes, overrides = false,
    // includes, complete = true and library = true. These match the @Module attributes; complete
    // is left at its default there.
    super(INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override
  protected ApplicationModule newModule() {
    // Dagger calls this when it has to create the module itself. It uses the no-argument
    // constructor, which stores no MainApplication in _app.
    return new ApplicationModule();
  }

  @Override
  public void getBindings(Map<String, Binding<?>> bindings) {
    // Each key must equal the string a linker requests. For example, "android.content.Context",
    // requested in the ApplicationOpenHelper adapter's attach(), resolves to the entry put two
    // lines below this one. A second put with the same key would replace the first, so each
    // provided type appears once. module is the instance kept by the ModuleAdapter base class.
    bindings.put("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    bindings.put("bravimex.hub.MainApplication", new ProvideMainApplicationProvidesAdapter(module));
    bindings.put("android.content.Context", new ProvideContextProvidesAdapter(module));
    bindings.put("dagger.ObjectGraph", new ProvideGraphProvidesAdapter(module));
    bindings.put("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    bindings.put("bravimex.hub.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter(module));
    bindings.put("bravimex.hub.library.operation.DownloadManager", new ProvideDownloadManagerProvidesAdapter(module));
    bindings.put("bravimex.hub.content.overlays.AnimatorSetFactory", new ProvideAnimatorSetFactoryProvidesAdapter(module));
    bindings.put("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    bindings.put("bravimex.hub.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
    bindings.put("com.nostra13.universalimageloader.core.ImageLoader", new ProvideImageLoaderProvidesAdapter(module));
    bindings.put("java.util.concurrent.ScheduledExecutorService", new ProvideScheduledExecutorProvidesAdapter(module));
  }

  public static final class ProvideScheduledExecutorProvidesAdapter extends Binding<ScheduledExecutorService>
      implements Provider<ScheduledExecutorService> {
    private final ApplicationModule module;

    public ProvideScheduledExecutorProvidesAdapter(ApplicationModule module) {
      // The arguments are: the provide key; a null members key, since the module method returns a
      // finished object; singleton = true, matching @Singleton on provideScheduledExecutor; and
      // the requiredBy text Dagger shows in binding errors.
      super("java.util.concurrent.ScheduledExecutorService", null, true, "bravimex.hub.ApplicationModule.provideScheduledExecutor()");
      this.module = module;
      // Marks the binding as coming from a library module, as library = true does on the module.
      // Graph validation therefore does not report it when nothing injects a
      // ScheduledExecutorService.
      setLibrary(true);
    }

    @Override
    public ScheduledExecutorService get() {
      // Delegates straight to the module on each call. Because the binding is a singleton, the
      // graph keeps the first executor returned and hands that same pool to every later request.
      return module.provideScheduledExecutor();
    }
  }

  public static final class ProvideImageLoaderProvidesAdapter extends Binding<ImageLoader>
      implements Provider<ImageLoader> {
    private final ApplicationModule module;

    public ProvideImageLoaderProvidesAdapter(ApplicationModule module) {
      // Singleton, because provideImageLoader configures the library's shared ImageLoader. Running
      // it again would repeat that setup.
      super("com.nostra13.universalimageloader.core.ImageLoader", null, true, "bravimex.hub.ApplicationModule.provideImageLoader()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ImageLoader get() {
      // No dependencies: the module method reads its context through
      // MainApplication.getAppContext() rather than from another binding.
      return module.provideImageLoader();
    }
  }

  public static final class ProvideAuthenticationProviderProvidesAdapter extends Binding<AuthenticationProvider>
      implements Provider<AuthenticationProvider> {
    private final ApplicationModule module;
    /**
     * Filled only in attach(), so it stays null until the linker runs. Calling get() before
     * linking would throw a NullPointerException when settingsService.get() is dereferenced.
     */
    private Binding<SettingsService> settingsService;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      super("bravimex.hub.auth.AuthenticationProvider", null, true, "bravimex.hub.ApplicationModule.provideAuthenticationProvider()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Asks the linker for the SettingsService binding, naming ApplicationModule as the requester
      // for error messages. No provider method in this module supplies SettingsService.
      settingsService = (Binding<SettingsService>) linker.requestBinding("bravimex.hub.configuration.SettingsService", ApplicationModule.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Only getBindings is filled, because this binding injects no members. Reporting
      // settingsService lets graph validation see that AuthenticationProvider depends on
      // SettingsService.
      getBindings.add(settingsService);
    }

    @Override
    public AuthenticationProvider get() {
      // Resolves SettingsService at call time and passes it in. Because the binding is a
      // singleton, the module's choice of implementation is made once per graph.
      return module.provideAuthenticationProvider(settingsService.get());
    }
  }

  public static final class ProvideConnectivityManagerProvidesAdapter extends Binding<ConnectivityManager>
      implements Provider<ConnectivityManager> {
    private final ApplicationModule module;

    public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
      // Singleton, so the system service looked up by provideConnectivityManager is fetched once
      // and then shared.
      super("android.net.ConnectivityManager", null, true, "bravimex.hub.ApplicationModule.provideConnectivityManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ConnectivityManager get() {
      // Takes no linked dependencies: the module reaches the context statically.
      return module.provideConnectivityManager();
    }
  }

  public static final class ProvideAnimatorSetFactoryProvidesAdapter extends Binding<AnimatorSetFactory>
      implements Provider<AnimatorSetFactory> {
    private final ApplicationModule module;

    public ProvideAnimatorSetFactoryProvidesAdapter(ApplicationModule module) {
      // Singleton, so every injection point shares one AnimatorSetFactory.
      super("bravimex.hub.content.overlays.AnimatorSetFactory", null, true, "bravimex.hub.ApplicationModule.provideAnimatorSetFactory()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public AnimatorSetFactory get() {
      // Returns a fresh AnimatorSetFactory from the module; the singleton flag makes that happen
      // only on the first request.
      return module.provideAnimatorSetFactory();
    }
  }

  public static final class ProvideDownloadManagerProvidesAdapter extends Binding<DownloadManager>
      implements Provider<DownloadManager> {
    private final ApplicationModule module;

    public ProvideDownloadManagerProvidesAdapter(ApplicationModule module) {
      // Singleton, so every holder of a DownloadManager reaches the same StackDownloadManager
      // built by the module.
      super("bravimex.hub.library.operation.DownloadManager", null, true, "bravimex.hub.ApplicationModule.provideDownloadManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public DownloadManager get() {
      // The module builds this from its stored application, so it depends on the one-argument
      // module constructor having been used.
      return module.provideDownloadManager();
    }
  }

  public static final class ProvidesApplicationOpenHelperProvidesAdapter extends Binding<ApplicationOpenHelper>
      implements Provider<ApplicationOpenHelper> {
    private final ApplicationModule module;
    /**
     * Set in attach(); it is the graph's binding for the "android.content.Context" key.
     */
    private Binding<Context> appContext;

    public ProvidesApplicationOpenHelperProvidesAdapter(ApplicationModule module) {
      super("bravimex.hub.persistence.ApplicationOpenHelper", null, true, "bravimex.hub.ApplicationModule.providesApplicationOpenHelper()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Resolves to ProvideContextProvidesAdapter from getBindings, so the helper is opened with
      // the module's MainApplication as its context.
      appContext = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Declaring the Context dependency lets the linker link that binding before this one is
      // used.
      getBindings.add(appContext);
    }

    @Override
    public ApplicationOpenHelper get() {
      // Singleton, so the OrmLite helper lookup and the manual injection inside
      // providesApplicationOpenHelper run once per graph.
      return module.providesApplicationOpenHelper(appContext.get());
    }
  }

  public static final class ProvideResourcesProvidesAdapter extends Binding<Resources>
      implements Provider<Resources> {
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      // Singleton flag false: every injection of Resources calls provideResources, which asks the
      // application for getResources() again.
      super("android.content.res.Resources", null, false, "bravimex.hub.ApplicationModule.provideResources()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Resources get() {
      // No cached value, so the current resources object from the application is returned on each
      // request.
      return module.provideResources();
    }
  }

  public static final class ProvideGraphProvidesAdapter extends Binding<ObjectGraph>
      implements Provider<ObjectGraph> {
    private final ApplicationModule module;

    public ProvideGraphProvidesAdapter(ApplicationModule module) {
      // Not a singleton: each request calls provideGraph, which reads getApplicationGraph() from
      // the application again.
      super("dagger.ObjectGraph", null, false, "bravimex.hub.ApplicationModule.provideGraph()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ObjectGraph get() {
      return module.provideGraph();
    }
  }

  public static final class ProvideContextProvidesAdapter extends Binding<Context>
      implements Provider<Context> {
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      // Not a singleton, but the module returns its stored application every time, so all Context
      // injections still receive one object.
      super("android.content.Context", null, false, "bravimex.hub.ApplicationModule.provideContext()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Context get() {
      return module.provideContext();
    }
  }

  public static final class ProvideMainApplicationProvidesAdapter extends Binding<MainApplication>
      implements Provider<MainApplication> {
    private final ApplicationModule module;

    public ProvideMainApplicationProvidesAdapter(ApplicationModule module) {
      // Same provider body as the Context and Application bindings. One MainApplication instance
      // is exposed under three keys.
      super("bravimex.hub.MainApplication", null, false, "bravimex.hub.ApplicationModule.provideMainApplication()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public MainApplication get() {
      return module.provideMainApplication();
    }
  }

  public static final class ProvideApplicationProvidesAdapter extends Binding<Application>
      implements Provider<Application> {
    private final ApplicationModule module;

    public ProvideApplicationProvidesAdapter(ApplicationModule module) {
      // Not a singleton; it returns the stored _app each time, identical to what the Context and
      // MainApplication keys give.
      super("android.app.Application", null, false, "bravimex.hub.ApplicationModule.provideApplication()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Application get() {
      return module.provideApplication();
    }
  }
}
