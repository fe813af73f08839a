/*
 * Lets Dagger fill the six @Inject fields of OverlayActionTasks.OpenLinkActionTask. attach asks
 * the linker for one binding per dependency, keyed by its fully qualified class name.
 * getDependencies reports those bindings as member-injection dependencies, and injectMembers
 * copies each binding's current value into the matching field of a task. attach must run before
 * the other two methods, since until then the binding fields are null.
 */
package bravimex.hub.content.overlays.binding;

import bravimex.hub.analytics.TrackerService;
import bravimex.hub.folioview.controller.NavigationController;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.utils.ExternalIntentHandler;
import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<OverlayActionTasks.OpenLinkActionTask>} implementation
 * which satisfies a Dagger dependency on all @Inject annotated members, injecting
 * them when requested.
 */
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask> implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
  /**
   * Each field holds the linker's binding for one dependency, and all of them stay null until
   * attach runs.
   */
  private Binding<NavigationController> _navigationController;
  private Binding<TrackerService> _trackerService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<FileUtils> _fileUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ThreadUtils> _threadUtils;

  public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
    // A null provide key with only a members key means this binding fills the fields of an
    // instance created elsewhere; OpenLinkActionTask calls inject(this) from its own constructor.
    super(null, "members/bravimex.hub.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", NOT_SINGLETON, OverlayActionTasks.OpenLinkActionTask.class);
  }

  /**
   * Used internally link dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The second argument records OpenLinkActionTask as the class requiring each key.
    _navigationController = (Binding<NavigationController>)linker.requestBinding("bravimex.hub.folioview.controller.NavigationController", OverlayActionTasks.OpenLinkActionTask.class);
    _trackerService = (Binding<TrackerService>)linker.requestBinding("bravimex.hub.analytics.TrackerService", OverlayActionTasks.OpenLinkActionTask.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("bravimex.hub.utils.ExternalIntentHandler", OverlayActionTasks.OpenLinkActionTask.class);
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("bravimex.hub.utils.FileUtils", OverlayActionTasks.OpenLinkActionTask.class);
    _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("bravimex.hub.folioview.model.FolioViewModel", OverlayActionTasks.OpenLinkActionTask.class);
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("bravimex.hub.utils.concurrent.ThreadUtils", OverlayActionTasks.OpenLinkActionTask.class);
  }

  /**
   * Used internally get dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six bindings go into injectMembersBindings and none into getBindings, because the task
    // receives them as fields rather than as constructor arguments.
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * Injects any @Inject annotated fields in the given instance, satisfying the
   * dependencies of all of its @Inject annotated constructors and methods.
   */
  @Override
  public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
    // The OpenLinkActionTask constructor reads _fileUtils and _folioViewModel right after
    // inject(this), so these assignments must be done before it resolves relative link URIs.
    object._navigationController = _navigationController.get();
    object._trackerService = _trackerService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._fileUtils = _fileUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._threadUtils = _threadUtils.get();
  }

}
