package bravimex.hub.content.overlays.binding;

import bravimex.hub.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<OverlayActionTasks.ParallelActionTask>} implementation
 * which satisfies a Dagger dependency on all @Inject annotated members, injecting
 * them when requested.
 */
public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<OverlayActionTasks.ParallelActionTask> implements MembersInjector<OverlayActionTasks.ParallelActionTask> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
    // The null first argument limits Dagger to filling members of an existing instance, matching
    // the inject(this) call in the task's constructor.
    super(null, "members/bravimex.hub.content.overlays.binding.OverlayActionTasks$ParallelActionTask", NOT_SINGLETON, OverlayActionTasks.ParallelActionTask.class);
  }

  /**
   * Used internally link dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("bravimex.hub.utils.concurrent.BackgroundExecutor", OverlayActionTasks.ParallelActionTask.class);
  }

  /**
   * Used internally get dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  /**
   * Injects any @Inject annotated fields in the given instance, satisfying the
   * dependencies of all of its @Inject annotated constructors and methods.
   */
  @Override
  public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
    // Set during that constructor call, so the executor is available before run.
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
