/*
 * Supplies app-wide objects to a Dagger 1 object graph built around one MainApplication. The
 * application is exposed as Application, MainApplication and Context, alongside its graph and
 * resources. Singletons created on first request cover the database helper, download manager,
 * animator factory, connectivity service, authentication provider, image loader and scheduled
 * executor. The @Module annotation lists every class the graph may inject members into and every
 * class with static fields to fill; the module adapter repeats both lists in its arrays. Several
 * providers call back into the application's graph, either for lookups or for extra injection.
 */
package bravimex.hub;

import bravimex.hub.analytics.AnalyticsAppStartCloseMonitor;
import bravimex.hub.analytics.AnalyticsFolioController;
import bravimex.hub.analytics.AnalyticsOverlayTrackingMonitor;
import bravimex.hub.analytics.OmnitureTracker;
import bravimex.hub.analytics.TrackerService;
import bravimex.hub.analytics.TrackerServiceUtils;
import bravimex.hub.analytics.overlays.OverlayStartTracker;
import bravimex.hub.analytics.overlays.OverlayTracker;
import bravimex.hub.analytics.overlays.VideoOverlayTracker;
import bravimex.hub.auth.AuthProgressDialogFactory;
import bravimex.hub.auth.AuthenticationFragment;
import bravimex.hub.auth.AuthenticationHandler;
import bravimex.hub.auth.AuthenticationHandlerFactory;
import bravimex.hub.auth.AuthenticationProvider;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.content.AssetView;
import bravimex.hub.content.ContentFactory;
import bravimex.hub.content.CrossfadeView;
import bravimex.hub.content.HtmlAssetView;
import bravimex.hub.content.MediaPlaybackManager;
import bravimex.hub.content.MemoryManager;
import bravimex.hub.content.RendererFactory;
import bravimex.hub.content.delegates.ContentLifecycleDelegateFactory;
import bravimex.hub.content.overlays.AnimatorSetFactory;
import bravimex.hub.content.overlays.BackgroundAudioService;
import bravimex.hub.content.overlays.ButtonOverlayView;
import bravimex.hub.content.overlays.CrossfadeOverlayView;
import bravimex.hub.content.overlays.CustomVideoControls;
import bravimex.hub.content.overlays.CustomVideoView;
import bravimex.hub.content.overlays.FullscreenCustomVideoControls;
import bravimex.hub.content.overlays.FullscreenVideoActivity;
import bravimex.hub.content.overlays.ImageOverlayView;
import bravimex.hub.content.overlays.ImagePanOverlayView;
import bravimex.hub.content.overlays.ImageSequenceOverlayView;
import bravimex.hub.content.overlays.MultiStateOverlayView;
import bravimex.hub.content.overlays.ScrollableFrameOverlayView;
import bravimex.hub.content.overlays.SlideshowAnimator;
import bravimex.hub.content.overlays.VideoOverlayView;
import bravimex.hub.content.overlays.binding.OverlayActionTasks;
import bravimex.hub.content.overlays.binding.OverlayBindingActionService;
import bravimex.hub.content.overlays.web.WebOverlayView;
import bravimex.hub.distribution.DistributionService;
import bravimex.hub.entitlement.DirectEntitlementParser;
import bravimex.hub.entitlement.DirectEntitlementService;
import bravimex.hub.entitlement.EntitlementService;
import bravimex.hub.entitlement.EntitlementXmlParser;
import bravimex.hub.foliomodel.parser.FolioXmlReader;
import bravimex.hub.folioview.FolioActivity;
import bravimex.hub.folioview.controller.ArticleContentViewController;
import bravimex.hub.folioview.controller.ArticleViewController;
import bravimex.hub.folioview.controller.FolioViewController;
import bravimex.hub.folioview.controller.FolioViewUtils;
import bravimex.hub.folioview.controller.NavigationController;
import bravimex.hub.folioview.controller.ViewControllerFactory;
import bravimex.hub.folioview.model.ContentViewModel;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.folioview.model.VideoOverlayViewModel;
import bravimex.hub.folioview.toc.TocListAdapter;
import bravimex.hub.folioview.toc.TocListItemView;
import bravimex.hub.folioview.toc.TocListView;
import bravimex.hub.folioview.view.ArticleInfoView;
import bravimex.hub.folioview.view.ScrollView2D;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.image.BitmapPool;
import bravimex.hub.jsapi.AnalyticsApi;
import bravimex.hub.jsapi.ConfigurationApi;
import bravimex.hub.jsapi.DeviceApi;
import bravimex.hub.jsapi.DialogApi;
import bravimex.hub.jsapi.FolioDataApi;
import bravimex.hub.jsapi.JsApiMediator;
import bravimex.hub.jsapi.LibraryApi;
import bravimex.hub.jsapi.LibraryApiMediator;
import bravimex.hub.jsapi.ReadingApi;
import bravimex.hub.jsapi.ReadingApiMediator;
import bravimex.hub.jsapi.SettingsApi;
import bravimex.hub.jsapi.TransactionApi;
import bravimex.hub.library.CoverGridView;
import bravimex.hub.library.CoverView;
import bravimex.hub.library.EntitlementBannerView;
import bravimex.hub.library.FolioOpenController;
import bravimex.hub.library.HtmlLibraryView;
import bravimex.hub.library.PreviewCachingStrategyFactory;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.model.LibraryViewModel;
import bravimex.hub.library.operation.ArticleParse;
import bravimex.hub.library.operation.BaseFolioDownload;
import bravimex.hub.library.operation.BaseSectionDownload;
import bravimex.hub.library.operation.DownloadManager;
import bravimex.hub.library.operation.FolioArchive;
import bravimex.hub.library.operation.FolioDownload;
import bravimex.hub.library.operation.FolioParse;
import bravimex.hub.library.operation.FolioPurchase;
import bravimex.hub.library.operation.FolioUpdate;
import bravimex.hub.library.operation.GetFolioInfo;
import bravimex.hub.library.operation.LibraryUpdate;
import bravimex.hub.library.operation.LoadPreview;
import bravimex.hub.library.operation.OperationFactory;
import bravimex.hub.library.operation.OperationManager;
import bravimex.hub.library.operation.PartDownload;
import bravimex.hub.library.operation.PersistenceUtils;
import bravimex.hub.library.operation.RegisterReceipt;
import bravimex.hub.library.operation.SectionDownload;
import bravimex.hub.library.operation.SectionUpdate;
import bravimex.hub.library.operation.SignIn;
import bravimex.hub.library.operation.SignOut;
import bravimex.hub.library.operation.StackDownloadManager;
import bravimex.hub.library.operation.Subscribe;
import bravimex.hub.library.operation.ViewFolio;
import bravimex.hub.library.preview.FolioPreviewProvider;
import bravimex.hub.library.preview.FolioPreviewProviderDependencyFactory;
import bravimex.hub.library.settings.SettingsActivity;
import bravimex.hub.library.settings.SettingsFragment;
import bravimex.hub.library.settings.StorageSelectorFragment;
import bravimex.hub.logging.LoggingService;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;
import bravimex.hub.model.FolioFactory;
import bravimex.hub.model.OtherFolioPart;
import bravimex.hub.model.Section;
import bravimex.hub.model.Subscription;
import bravimex.hub.net.HttpUrlConnectionFactory;
import bravimex.hub.pdf.MuPdfLibrary;
import bravimex.hub.pdf.PdfManager;
import bravimex.hub.persistence.ApplicationOpenHelper;
import bravimex.hub.persistence.ModelObjectCache;
import bravimex.hub.persistence.PersistenceManager;
import bravimex.hub.persistence.UpgradeHelper;
import bravimex.hub.placeholder.SdcardBrowserActivity;
import bravimex.hub.purchasing.PurchasingServiceFactory;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.signal.collection.SignalingArrayList;
import bravimex.hub.signal.collection.SignalingHashMap;
import bravimex.hub.utils.ActivityLifecycleService;
import bravimex.hub.utils.AlertUtils;
import bravimex.hub.utils.BitmapUtils;
import bravimex.hub.utils.DeviceUtils;
import bravimex.hub.utils.ExternalIntentHandler;
import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.FolioDescriptorUtils;
import bravimex.hub.utils.HttpUtils;
import bravimex.hub.utils.JsonUtils;
import bravimex.hub.utils.MediaUtils;
import bravimex.hub.utils.NetworkUtils;
import bravimex.hub.utils.NotificationHelper;
import bravimex.hub.utils.PreferencesService;
import bravimex.hub.utils.RenditionUtils;
import bravimex.hub.utils.SharedPreferencesFactory;
import bravimex.hub.utils.StorageLocation;
import bravimex.hub.utils.StorageLocationFactory;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.concurrent.ThreadUtils;
import bravimex.hub.utils.factories.ScrollerFactory;
import bravimex.hub.utils.factories.StreamFactory;
import bravimex.hub.utils.factories.ViewFactory;
import bravimex.hub.web.WebViewUtils;
import bravimex.hub.webview.DpsAbstractWebView;
import bravimex.hub.webview.DpsWebViewClient;
import bravimex.hub.webview.DpsWebViewGestureListener;
import bravimex.hub.webview.DpsWebViewJavascriptInterface;
import bravimex.hub.webview.InAppBrowserFragment;
import bravimex.hub.webview.JavascriptEventToViewerGesture;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.reader.ARApp;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

/**
 * library = true lets providers that nothing injects pass graph validation. The injects list names
 * the entry points for ObjectGraph.inject() and get(). For example, provideAuthenticationProvider
 * can call get(DistributionService.class) and get(EntitlementService.class) only because both
 * classes appear below.
 */
@dagger.Module(
	library = true,
	injects = {
	ActivityLifecycleService.class,
	AlertUtils.class,
	AnalyticsAppStartCloseMonitor.class,
	AnalyticsApi.class,
	AnalyticsFolioController.class,
	AnalyticsOverlayTrackingMonitor.class,
	ApplicationOpenHelper.class,
	Article.class,
	ArticleContentViewController.class,
	ArticleInfoView.class,
	ArticleParse.class,
	ArticleViewController.class,
	AssetView.class,
	AuthenticationFragment.class,
	AuthenticationHandler.class,
	AuthenticationHandlerFactory.class,
	AuthProgressDialogFactory.class,
	BackgroundAudioService.class,
	BackgroundExecutor.class,
	BitmapFactory.class,
	BitmapPool.class,
	BitmapUtils.class,
	ButtonOverlayView.class,
	SettingsService.class,
	ContentFactory.class,
	ContentLifecycleDelegateFactory.class,
	ContentViewModel.class,
	CoverGridView.class,
	CoverView.class,
	CrossfadeOverlayView.class,
	CrossfadeView.class,
	CustomVideoControls.class,
	CustomVideoView.class,
	DeviceApi.class,
	ConfigurationApi.class,
	DeviceUtils.class,
	DialogApi.class,
	DirectEntitlementParser.class,
	DirectEntitlementService.class,
	DistributionService.class,
	DpsAbstractWebView.class,
	DpsWebViewClient.class,
	DpsWebViewGestureListener.class,
	DpsWebViewJavascriptInterface.class,
	EntitlementBannerView.class,
	EntitlementService.class,
	EntitlementXmlParser.class,
	ExternalIntentHandler.class,
	FileUtils.class,
	Folio.class,
	FolioActivity.class,
	FolioArchive.class,
	FolioDescriptorUtils.class,
	FolioFactory.class,
	FolioDataApi.class,
	FolioDownload.class,
	FolioOpenController.class,
	FolioParse.class,
	FolioPreviewProvider.class,
	FolioPreviewProviderDependencyFactory.class,
	FolioPurchase.class,
	FolioUpdate.class,
	FolioViewController.class,
	FolioViewModel.class,
	FolioViewUtils.class,
	FolioXmlReader.class,
	GetFolioInfo.class,
	FullscreenCustomVideoControls.class,
	FullscreenVideoActivity.class,
	HtmlLibraryFragment.class,
	HtmlLibraryView.class,
	HtmlAssetView.class,
	HttpUrlConnectionFactory.class,
	HttpUtils.class,
	ImageOverlayView.class,
	ImagePanOverlayView.class,
	ImageSequenceOverlayView.class,
	JavascriptEventToViewerGesture.class,
	JsApiMediator.class,
	JsonUtils.class,
	LibraryActivity.class,
	LibraryApi.class,
	LibraryApiMediator.class,
	LibraryModel.class,
	LibraryUpdate.class,
	LibraryViewModel.class,
	LoadPreview.class,
	LoggingService.class,
	MediaPlaybackManager.class,
	MediaUtils.class,
	MemoryManager.class,
	ModelObjectCache.class,
	MultiStateOverlayView.class,
	NativeLibraryFragment.class,
	NavigationController.class,
	NetworkUtils.class,
	NotificationHelper.class,
	OmnitureTracker.class,
	OperationFactory.class,
	OperationManager.class,
	OtherFolioPart.class,
	OverlayActionTasks.OpenLinkActionTask.class,
	OverlayActionTasks.ParallelActionTask.class,
	OverlayBindingActionService.class,
	OverlayStartTracker.class,
	OverlayTracker.class,
	PartDownload.class,
	PdfManager.class,
	PersistenceManager.class,
	PersistenceUtils.class,
	PreviewCachingStrategyFactory.class,
	PreferencesService.class,
	PurchasingServiceFactory.class,
	ReadingApi.class,
	ReadingApiMediator.class,
	RegisterReceipt.class,
	RendererFactory.class,
	RenditionUtils.class,
	ScrollableFrameOverlayView.class,
	ScrollerFactory.class,
	ScrollView2D.class,
	SdcardBrowserActivity.class,
	ViewerSdkService.SdkBinder.class,
	Section.class,
	SectionDownload.class,
	SectionUpdate.class,
	SettingsActivity.class,
	SettingsApi.class,
	SettingsFragment.class,
	SharedPreferencesFactory.class,
	SignalFactory.class,
	SignIn.class,
	SignOut.class,
	StorageLocation.class,
	StorageLocationFactory.class,
	StorageSelectorFragment.class,
	StorageUtils.class,
	InAppBrowserFragment.class,
	SlideshowAnimator.class,
	StackDownloadManager.class,
	StreamFactory.class,
	Subscription.class,
	Subscribe.class,
	TransactionApi.class,
	ThreadUtils.class,
	TocListAdapter.class,
	TocListView.class,
	TocListItemView.class,
	TrackerService.class,
	TrackerServiceUtils.class,
	UpgradeHelper.class,
	VideoOverlayTracker.class,
	VideoOverlayView.class,
	VideoOverlayViewModel.class,
	ViewControllerFactory.class,
	ViewerSdkService.class,
	ViewFactory.class,
	ViewFolio.class,
	WebOverlayView.class,
	InAppBrowserActivity.class,
	WebViewUtils.class
},
staticInjections = {
	BitmapFactory.class,
	FolioViewUtils.class,
	BaseFolioDownload.class,
	BaseSectionDownload.class,
	FolioArchive.class,
	Article.class,
	Folio.class,
	MuPdfLibrary.class,
	OtherFolioPart.class,
	Section.class,
	SignalingHashMap.class,
	SignalingArrayList.class,
	Subscription.class,
	ARApp.class
})
public class ApplicationModule
{
	// Stored by the one-argument constructor. The providers for Application, MainApplication,
	// Context, ObjectGraph, Resources, ApplicationOpenHelper, DownloadManager and
	// AuthenticationProvider all read it, so the graph needs a module built with that constructor.
	private MainApplication _app;

	public ApplicationModule(MainApplication application)
	{
		_app = application;
	}

	// Leaves _app unset. The module adapter's newModule() uses this constructor when Dagger
	// creates the module itself.
	public ApplicationModule()
	{
	}

	@Provides Application provideApplication()
	{
		// None of these three providers is @Singleton, yet each returns the same stored object, so
		// Application, MainApplication and Context injections all share one instance.
		return _app;
	}

	@Provides MainApplication provideMainApplication()
	{
		return _app;
	}

	@Provides Context provideContext()
	{
		return _app;
	}

	@Provides ObjectGraph provideGraph()
	{
		// Gives injected code the application's own graph, so it can look up or inject further
		// objects at run time.
		return _app.getApplicationGraph();
	}

	@Provides Resources provideResources()
	{
		// Read from the application on each request, since this provider is not a singleton.
		return _app.getResources();
	}

	@Provides @Singleton ApplicationOpenHelper providesApplicationOpenHelper(Context appContext)
	{
		// Tells OrmLite's OpenHelperManager which helper class to build before getHelper is
		// called.
		OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);
		// OpenHelperManager keeps one shared helper and counts each getHelper call. @Singleton
		// limits this provider to a single call per graph.
		ApplicationOpenHelper helper = OpenHelperManager.getHelper(appContext, ApplicationOpenHelper.class);
		// OrmLite, not Dagger, constructs the helper, so its @Inject fields are filled here by
		// hand. This injection works only because ApplicationOpenHelper is in the injects list.
		_app.getApplicationGraph().inject(helper);
		return helper;
	}

	@Provides @Singleton DownloadManager provideDownloadManager()
		{
			// The DownloadManager type is bound to a StackDownloadManager built on the stored
			// application. @Singleton makes every caller share that instance.
			return new StackDownloadManager(_app);
		}

	@Provides @Singleton AnimatorSetFactory provideAnimatorSetFactory()
	{
		// A plain new instance; @Singleton makes it shared across the graph.
		return new AnimatorSetFactory();
	}

	@Provides @Singleton ConnectivityManager provideConnectivityManager()
	{
		// Uses the static MainApplication.getAppContext() rather than _app. The cast is needed
		// because getSystemService returns Object.
		return (ConnectivityManager)MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Provides @Singleton AuthenticationProvider provideAuthenticationProvider(SettingsService settingsService)
	{
		// Picks the implementation at first request: the graph's DistributionService when the
		// settings check returns true, otherwise the graph's EntitlementService. Because the
		// provider is @Singleton, that choice holds for the life of the graph, and a later
		// settings change does not switch it. Fetching through the graph means the chosen service
		// gets its own injections.
		return settingsService.isAdobeContentViewer() ?
				_app.getApplicationGraph().get(DistributionService.class) : _app.getApplicationGraph().get(EntitlementService.class);
	}

	@Provides @Singleton ImageLoader provideImageLoader()
	{
		Context appContext = MainApplication.getAppContext();
		// Loaded images are cached on disc only, not in memory, unless a display call overrides
		// these defaults.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true).cacheInMemory(false).build();
		// Load threads run at priority 3 (NORM_PRIORITY 5 minus 2), below normal threads such as
		// the UI thread. The disc cache is an UnlimitedDiscCache in the app's individual cache
		// directory, with no size cap. The LIFO queue order serves the most recently requested
		// images first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appContext)
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.defaultDisplayImageOptions(options)
			.discCache(new UnlimitedDiscCache(StorageUtils.getIndividualCacheDirectory(appContext), new Md5FileNameGenerator() {
				// Overrides file naming only; the MD5 hashing itself comes from
				// Md5FileNameGenerator.
				@Override public String generate(String imageUri)
				{
					// remove the query arguments from the file name so that multiple urls for the same image
					// (with different query args) will be cached consistently.
					int queryStart = imageUri.indexOf("?");
					// For example, "covers/a.jpg?w=100" and "covers/a.jpg?w=200" both hash
					// "covers/a.jpg" and share one cache file. A URI with no '?' gives indexOf -1
					// and is hashed whole, and a URI starting with '?' hashes the empty string.
					return super.generate(queryStart >= 0 ? imageUri.substring(0, queryStart) : imageUri);
				}
			}))
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.build();

		// Configures the library's process-wide instance, which the next line returns. Code that
		// calls ImageLoader.getInstance() directly sees this setup once the provider has run.
		ImageLoader.getInstance().init(config);
		return ImageLoader.getInstance();
	}

	@Provides @Singleton ScheduledExecutorService provideScheduledExecutor()
	{
		// Six core threads, created by ThreadUtils' named factory with the label
		// "ScheduledExecutor". As a singleton, this one pool serves every injected
		// ScheduledExecutorService.
		return Executors.newScheduledThreadPool(6, ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
	}
}
