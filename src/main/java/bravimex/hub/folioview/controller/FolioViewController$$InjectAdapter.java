/*
 * Dagger members-injection adapter that fills the eleven @Inject fields of an already constructed
 * FolioViewController. attach looks up one binding per field by its fully qualified type name,
 * getDependencies reports those same bindings to the graph, and injectMembers copies each
 * binding's instance into its field. attach must run before injectMembers, because every binding
 * field stays null until then.
 */
package bravimex.hub.folioview.controller;

import bravimex.hub.analytics.AnalyticsFolioController;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.content.MediaPlaybackManager;
import bravimex.hub.content.MemoryManager;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.utils.ActivityLifecycleService;
import bravimex.hub.utils.concurrent.ThreadUtils;
import bravimex.hub.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Acts only as a members injector: it never builds a FolioViewController itself, it only sets the
 * fields of an instance it is handed.
 */
public final class FolioViewController$$InjectAdapter extends Binding<FolioViewController> implements MembersInjector<FolioViewController> {
  /**
   * Each field holds the binding for the same-named field of FolioViewController and is filled by
   * attach.
   */
  private Binding<ViewFactory> _viewFactory;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<NavigationController> _navController;
  private Binding<AnalyticsFolioController> _analyticsFolioController;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<MediaPlaybackManager> _mediaManager;

  public FolioViewController$$InjectAdapter() {
    // The null provide key with a members key means this binding cannot supply new instances and
    // can only inject an existing one; false marks it as not a singleton, and the class is
    // recorded as the requirer.
    super(null, "members/bravimex.hub.folioview.controller.FolioViewController", false, FolioViewController.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // The casts are unchecked because requestBinding returns a wildcard binding; the key string
    // must name exactly the field's type, or a different binding, or none, is resolved.
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("bravimex.hub.utils.factories.ViewFactory", FolioViewController.class);
    _controllerFactory = (Binding<ViewControllerFactory>)linker.requestBinding("bravimex.hub.folioview.controller.ViewControllerFactory", FolioViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("bravimex.hub.folioview.controller.FolioViewUtils", FolioViewController.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("bravimex.hub.configuration.SettingsService", FolioViewController.class);
    _navController = (Binding<NavigationController>)linker.requestBinding("bravimex.hub.folioview.controller.NavigationController", FolioViewController.class);
    _analyticsFolioController = (Binding<AnalyticsFolioController>)linker.requestBinding("bravimex.hub.analytics.AnalyticsFolioController", FolioViewController.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>)linker.requestBinding("bravimex.hub.utils.ActivityLifecycleService", FolioViewController.class);
    _memoryManager = (Binding<MemoryManager>)linker.requestBinding("bravimex.hub.content.MemoryManager", FolioViewController.class);
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("bravimex.hub.utils.concurrent.ThreadUtils", FolioViewController.class);
    _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("bravimex.hub.folioview.model.FolioViewModel", FolioViewController.class);
    _mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding("bravimex.hub.content.MediaPlaybackManager", FolioViewController.class);
  }

  /**
   * Visits the class graph of the dependencies and the members to inject.
   * For each dependency/member visited call the visitor with itself.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eleven go into the members set and none into the get set, since the controller receives
    // its dependencies through fields rather than a constructor parameter list.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_analyticsFolioController);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_mediaManager);
  }

  /**
   * The order of assignments follows attach but carries no meaning, since no field depends on
   * another here.
   */
  @Override public void injectMembers(FolioViewController object) {
    // Each get may build or reuse the dependency as its own binding decides; if attach has not
    // run, this first call throws a NullPointerException.
    object._viewFactory = _viewFactory.get();
    object._controllerFactory = _controllerFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._settingsService = _settingsService.get();
    object._navController = _navController.get();
    object._analyticsFolioController = _analyticsFolioController.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._mediaManager = _mediaManager.get();
  }
}
