package bravimex.hub.content;

import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.DeviceUtils;
import bravimex.hub.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<MemoryManager>} implementation which satisfies
 * Dagger's infrastructure requirements including: Injecting
 * MemoryManager's members using {@code @Inject} annotated fields, constructor, and methods.
 * Injecting MemoryManager for {@code @Inject} annotated
 * fields, constructor, and methods. And Providing MemoryManager for
 * {@link Provider}. You can set the type of {@code Provider} with {@code @Provides}
 * between field,constructor, and methods.
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
  /**
   * SignalFactory is a constructor argument. DeviceUtils and ThreadUtils are written into
   * MemoryManager's package-private fields.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ThreadUtils> _threadUtils;

  public MemoryManager$$InjectAdapter() {
    super("bravimex.hub.content.MemoryManager", "members/bravimex.hub.content.MemoryManager", IS_SINGLETON, MemoryManager.class);
  }

  /**
   * Used internally link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names and must match the keys the bindings are registered
    // under.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("bravimex.hub.signal.SignalFactory", MemoryManager.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("bravimex.hub.utils.DeviceUtils", MemoryManager.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("bravimex.hub.utils.concurrent.ThreadUtils", MemoryManager.class);
  }

  /**
   * Used internally retrieve lists of dependencies for
   * {@code Ordering} and {@code MembersInjector} using {@code Set<Binding<?>}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor dependencies go in getBindings and field dependencies in injectMembersBindings.
    getBindings.add(_signalFactory);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public MemoryManager get() {
    // The constructor already injects through the application graph and fixes the memory limits
    // from that DeviceUtils. injectMembers then overwrites both fields, but the limits are not
    // recomputed.
    MemoryManager result = new MemoryManager(_signalFactory.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MemoryManager object) {
    object._deviceUtils = _deviceUtils.get();
    object._threadUtils = _threadUtils.get();
  }
}
