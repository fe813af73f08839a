/*
 * Builds NativeLibraryFragment instances and fills their injected fields from a Dagger 1 object
 * graph. Dagger calls attach first, which looks up one binding per dependency by its fully
 * qualified type name. getDependencies then reports those bindings so the graph can link and check
 * them. get and injectMembers read from the same fields, so both need attach to have run; before
 * that every binding field is null.
 */
package bravimex.hub;

import bravimex.hub.analytics.TrackerServiceUtils;
import bravimex.hub.auth.AuthenticationProvider;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.library.PreviewCachingStrategyFactory;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.model.LibraryViewModel;
import bravimex.hub.library.preview.FolioPreviewProvider;
import bravimex.hub.purchasing.PurchasingServiceFactory;
import bravimex.hub.utils.AlertUtils;
import bravimex.hub.utils.DeviceUtils;
import bravimex.hub.utils.ExternalIntentHandler;
import bravimex.hub.utils.NetworkUtils;
import bravimex.hub.utils.PreferencesService;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code @bravimex.hub.NativeLibraryFragment}
 */
public final class NativeLibraryFragment$$InjectAdapter extends Binding<NativeLibraryFragment>
        implements MembersInjector<NativeLibraryFragment>, Provider<NativeLibraryFragment> {
  private Binding<PreviewCachingStrategyFactory> _cachingStrategyFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<LibraryViewModel> _libraryViewModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<FolioPreviewProvider> _previewProvider;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;
  private Binding<AlertUtils> _alertUtils;

  /**
   * The first key is the one used to provide whole instances and the second is the members-only
   * key. false means no singleton, so every get() builds a new fragment. The class is passed as
   * the requester the graph names in its errors.
   */
  public NativeLibraryFragment$$InjectAdapter() {
    super("bravimex.hub.NativeLibraryFragment", "members/bravimex.hub.NativeLibraryFragment", false, NativeLibraryFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key string must equal the dependency's fully qualified class name, since that is the
    // key the graph binds under. Passing the fragment class as the requester lets a failed lookup
    // name who asked for it. The unchecked cast holds because the key fixes the binding's type.
    _cachingStrategyFactory = (Binding<PreviewCachingStrategyFactory>)linker.requestBinding("bravimex.hub.library.PreviewCachingStrategyFactory", NativeLibraryFragment.class);
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("bravimex.hub.library.model.LibraryModel", NativeLibraryFragment.class);
    _libraryViewModel = (Binding<LibraryViewModel>)linker.requestBinding("bravimex.hub.library.model.LibraryViewModel", NativeLibraryFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("bravimex.hub.utils.ExternalIntentHandler", NativeLibraryFragment.class);
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("bravimex.hub.utils.DeviceUtils", NativeLibraryFragment.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("bravimex.hub.configuration.SettingsService", NativeLibraryFragment.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>)linker.requestBinding("bravimex.hub.purchasing.PurchasingServiceFactory", NativeLibraryFragment.class);
    _previewProvider = (Binding<FolioPreviewProvider>)linker.requestBinding("bravimex.hub.library.preview.FolioPreviewProvider", NativeLibraryFragment.class);
    _authenticationProvider = (Binding<AuthenticationProvider>)linker.requestBinding("bravimex.hub.auth.AuthenticationProvider", NativeLibraryFragment.class);
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("bravimex.hub.utils.concurrent.BackgroundExecutor", NativeLibraryFragment.class);
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("bravimex.hub.utils.NetworkUtils", NativeLibraryFragment.class);
    _bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("bravimex.hub.image.BitmapFactory", NativeLibraryFragment.class);
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("bravimex.hub.utils.concurrent.ThreadUtils", NativeLibraryFragment.class);
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("bravimex.hub.utils.PreferencesService", NativeLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>)linker.requestBinding("bravimex.hub.analytics.TrackerServiceUtils", NativeLibraryFragment.class);
    _alertUtils = (Binding<AlertUtils>)linker.requestBinding("bravimex.hub.utils.AlertUtils", NativeLibraryFragment.class);
  }

  /**
   * Collects the bindings needed to inject the members of this class.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    // Every binding goes into injectBindings and none into getBindings. The fragment is built with
    // its no-argument constructor, so only field injection needs them.
    injectBindings.add(_cachingStrategyFactory);
    injectBindings.add(_libraryModel);
    injectBindings.add(_libraryViewModel);
    injectBindings.add(_externalIntentHandler);
    injectBindings.add(_deviceUtils);
    injectBindings.add(_settingsService);
    injectBindings.add(_purchasingServiceFactory);
    injectBindings.add(_previewProvider);
    injectBindings.add(_authenticationProvider);
    injectBindings.add(_executor);
    injectBindings.add(_networkUtils);
    injectBindings.add(_bitmapFactory);
    injectBindings.add(_threadUtils);
    injectBindings.add(_preferencesService);
    injectBindings.add(_trackerServiceUtils);
    injectBindings.add(_alertUtils);
  }

  @Override
  public NativeLibraryFragment get() {
    // The fragment's own constructor already asks the application graph to inject it. Its fields
    // are therefore set by that call and then set again by injectMembers.
    NativeLibraryFragment result = new NativeLibraryFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NativeLibraryFragment object) {
    // Assigns the fragment's package-private fields directly, which is why those fields are not
    // private. Each value comes from its binding's get(), so whether it is shared or new depends
    // on how that type is bound in the graph.
    object._cachingStrategyFactory = _cachingStrategyFactory.get();
    object._libraryModel = _libraryModel.get();
    object._libraryViewModel = _libraryViewModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._previewProvider = _previewProvider.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._preferencesService = _preferencesService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
    object._alertUtils = _alertUtils.get();
  }
}
