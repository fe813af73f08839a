/*
 * Gives Dagger a binding for LibraryActivity. attach requests bindings for the activity's eight
 * services plus PurchasingActivity's members binding, and getDependencies reports all nine as
 * member-injection dependencies. injectMembers assigns the eight fields and then passes the object
 * to the superclass binding. The binding fields are null until attach runs, so the linker must
 * attach this adapter before get or injectMembers is called.
 */
package bravimex.hub;

import bravimex.hub.auth.AuthProgressDialogFactory;
import bravimex.hub.auth.AuthenticationHandlerFactory;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.purchasing.PurchasingActivity;
import bravimex.hub.utils.AssetUtils;
import bravimex.hub.utils.DeviceUtils;
import bravimex.hub.utils.ExternalIntentHandler;
import bravimex.hub.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity> implements MembersInjector<LibraryActivity>, Provider<LibraryActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AssetUtils> _assetUtils;
  /**
   * Binding for PurchasingActivity's own injected fields, so inherited members are filled without
   * this adapter naming them.
   */
  private Binding<PurchasingActivity> supertype;

  public LibraryActivity$$InjectAdapter() {
    // The false argument marks the binding as not singleton, so each get call creates a new
    // activity.
    super("bravimex.hub.LibraryActivity", "members/bravimex.hub.LibraryActivity", false, LibraryActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("bravimex.hub.utils.DeviceUtils", LibraryActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("bravimex.hub.library.model.LibraryModel", LibraryActivity.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("bravimex.hub.utils.ExternalIntentHandler", LibraryActivity.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("bravimex.hub.auth.AuthenticationHandlerFactory", LibraryActivity.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("bravimex.hub.auth.AuthProgressDialogFactory", LibraryActivity.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("bravimex.hub.utils.NetworkUtils", LibraryActivity.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("bravimex.hub.configuration.SettingsService", LibraryActivity.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("bravimex.hub.utils.AssetUtils", LibraryActivity.class);
    // Requests the members/ key rather than the provide key, because only the superclass's field
    // injection is needed here.
    supertype = (Binding<PurchasingActivity>) linker.requestBinding("members/bravimex.hub.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_assetUtils);
    // The superclass binding is listed too, so it is linked together with this adapter.
    injectMembersBindings.add(supertype);
  }

  @Override
  public LibraryActivity get() {
    // The activity's constructor also injects itself through the application graph, so instances
    // from get have their fields assigned on both paths.
    LibraryActivity result = new LibraryActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._assetUtils = _assetUtils.get();
    // Runs after this class's fields are set. Without it, objects injected through this adapter
    // would receive only the LibraryActivity fields and none of the PurchasingActivity ones.
    supertype.injectMembers(object);
  }
}
