/*
 * Lets Dagger fill the injected instance fields of BaseFolioDownload. attach asks the Linker for
 * one binding per field, keyed by the field's fully qualified type name, plus a members binding
 * for the superclass Operation. getDependencies reports all of those bindings so the graph can
 * check and link them. injectMembers then copies each binding's value into the matching field and
 * passes the same object to the Operation binding. attach must run before the other two methods,
 * because every binding field stays null until then.
 */
package bravimex.hub.library.operation;

import bravimex.hub.analytics.TrackerService;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.distribution.DistributionService;
import bravimex.hub.foliomodel.parser.FolioXmlReader;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.library.preview.FolioPreviewProvider;
import bravimex.hub.logging.LoggingService;
import bravimex.hub.utils.AlertUtils;
import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.NetworkUtils;
import bravimex.hub.utils.NotificationHelper;
import bravimex.hub.utils.PreferencesService;
import bravimex.hub.utils.StorageUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that injects the members of {@link BaseFolioDownload} instances.
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload> implements MembersInjector<BaseFolioDownload> {
  /**
   * Each field holds the binding for the field of the same name on BaseFolioDownload.
   */
  private Binding<PersistenceUtils> _persistenceUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<DownloadManager> _downloadManager;
  private Binding<DistributionService> _distributionService;
  private Binding<NotificationHelper> _notificationHelper;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<TrackerService> _trackerService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<AlertUtils> _alertUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StorageUtils> _storageUtils;
  private Binding<LoggingService> _loggingService;
  private Binding<PreferencesService> _preferencesService;
  private Binding<FolioPreviewProvider> _folioPreviewProvider;
  /**
   * Members binding of Operation, so that the fields Operation itself injects are also filled on
   * each BaseFolioDownload.
   */
  private Binding<Operation> supertype;

  /**
   * There is no provide key, only a "members/" key, so this binding can inject an existing object
   * but never create one. The false flag is Binding's singleton setting, and the class is recorded
   * as the requester in link errors.
   */
  public BaseFolioDownload$$InjectAdapter() {
    super(null, "members/bravimex.hub.library.operation.BaseFolioDownload", false, BaseFolioDownload.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // The Linker resolves each key against the module graph, and BaseFolioDownload.class is named
    // as the requester if resolution fails.
    _persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("bravimex.hub.library.operation.PersistenceUtils", BaseFolioDownload.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("bravimex.hub.library.operation.OperationFactory", BaseFolioDownload.class);
    _downloadManager = (Binding<DownloadManager>) linker.requestBinding("bravimex.hub.library.operation.DownloadManager", BaseFolioDownload.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("bravimex.hub.distribution.DistributionService", BaseFolioDownload.class);
    _notificationHelper = (Binding<NotificationHelper>) linker.requestBinding("bravimex.hub.utils.NotificationHelper", BaseFolioDownload.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("bravimex.hub.image.BitmapFactory", BaseFolioDownload.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("bravimex.hub.analytics.TrackerService", BaseFolioDownload.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("bravimex.hub.utils.concurrent.BackgroundExecutor", BaseFolioDownload.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("bravimex.hub.utils.NetworkUtils", BaseFolioDownload.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("bravimex.hub.utils.AlertUtils", BaseFolioDownload.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("bravimex.hub.utils.FileUtils", BaseFolioDownload.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("bravimex.hub.configuration.SettingsService", BaseFolioDownload.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("bravimex.hub.utils.factories.StreamFactory", BaseFolioDownload.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("bravimex.hub.foliomodel.parser.FolioXmlReader", BaseFolioDownload.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("bravimex.hub.utils.StorageUtils", BaseFolioDownload.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("bravimex.hub.logging.LoggingService", BaseFolioDownload.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("bravimex.hub.utils.PreferencesService", BaseFolioDownload.class);
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("bravimex.hub.library.preview.FolioPreviewProvider", BaseFolioDownload.class);
    // The two extra flags tell the Linker that Operation need not have injectable members of its
    // own and may be treated as a library binding, so linking doesn't fail on it.
    supertype = (Binding<Operation>) linker.requestBinding("members/bravimex.hub.library.operation.Operation", BaseFolioDownload.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes in as a members-injection dependency, the supertype included. getBindings
    // stays empty because no constructor is injected.
    injectMembersBindings.add(_persistenceUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_notificationHelper);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_folioPreviewProvider);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(BaseFolioDownload object) {
    // Each get() returns whatever the binding's scope dictates, either a shared instance or a new
    // one.
    object._persistenceUtils = _persistenceUtils.get();
    object._operationFactory = _operationFactory.get();
    object._downloadManager = _downloadManager.get();
    object._distributionService = _distributionService.get();
    object._notificationHelper = _notificationHelper.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._trackerService = _trackerService.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._alertUtils = _alertUtils.get();
    object._fileUtils = _fileUtils.get();
    object._settingsService = _settingsService.get();
    object._streamFactory = _streamFactory.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._storageUtils = _storageUtils.get();
    object._loggingService = _loggingService.get();
    object._preferencesService = _preferencesService.get();
    object._folioPreviewProvider = _folioPreviewProvider.get();
    // Delegating last fills the fields declared on Operation. Without this call they would stay
    // null on every download.
    supertype.injectMembers(object);
  }

}
