package bravimex.hub.content;

import bravimex.hub.utils.ActivityLifecycleService;
import bravimex.hub.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<MediaPlaybackManager>} implementation which satisfies
 * Dagger's infrastructure requirements including: Injecting
 * MediaPlaybackManager's members using {@code @Inject} annotated fields, constructor, and methods.
 * Injecting MediaPlaybackManager for {@code @Inject} annotated
 * fields, constructor, and methods. And Providing MediaPlaybackManager for
 * {@link Provider}. You can set the type of {@code Provider} with {@code @Provides}
 * between field,constructor, and methods.
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements MembersInjector<MediaPlaybackManager>, Provider<MediaPlaybackManager> {
  /**
   * These mirror MediaPlaybackManager's package-private injected fields, which this same-package
   * class writes directly in injectMembers.
   */
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    // Keys are fully qualified class names, and the members key carries the "members/" prefix.
    // IS_SINGLETON marks a single shared instance.
    super("bravimex.hub.content.MediaPlaybackManager", "members/bravimex.hub.content.MediaPlaybackManager", IS_SINGLETON, MediaPlaybackManager.class);
  }

  /**
   * Used internally link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key strings must match the keys the bindings are registered under.
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("bravimex.hub.utils.ActivityLifecycleService", MediaPlaybackManager.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("bravimex.hub.utils.MediaUtils", MediaPlaybackManager.class);
  }

  /**
   * Used internally retrieve lists of dependencies for
   * {@code Ordering} and {@code MembersInjector} using {@code Set<Binding<?>}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor takes no arguments, so both dependencies are member bindings and nothing is
    // added to getBindings.
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_mediaUtils);
  }

  @Override
  public MediaPlaybackManager get() {
    // The constructor may already inject through the application graph. injectMembers then
    // overwrites both fields with this adapter's bindings.
    MediaPlaybackManager result = new MediaPlaybackManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MediaPlaybackManager object) {
    object._activityLifecycleService = _activityLifecycleService.get();
    object._mediaUtils = _mediaUtils.get();
  }
}
