/*
 * Supplies BackgroundAudioService to the dependency graph: attach() looks up the
 * MediaPlaybackManager and OverlayFactory bindings by key, getDependencies() reports them as
 * member-injection needs, and get() or injectMembers() fill the service's two fields. attach()
 * must run before get() or injectMembers(), since those read the bindings it stores.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.content.MediaPlaybackManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService> implements MembersInjector<BackgroundAudioService>, Provider<BackgroundAudioService> {
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<OverlayFactory> _overlayFactory;

  public BackgroundAudioService$$InjectAdapter() {
    // First key provides the service, second injects members of an existing instance such as one
    // the system creates.
    super("bravimex.hub.content.overlays.BackgroundAudioService", "members/bravimex.hub.content.overlays.BackgroundAudioService", false, BackgroundAudioService.class);
  }

  @Override
  public void attach(Linker linker) {
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("bravimex.hub.content.MediaPlaybackManager", BackgroundAudioService.class);
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("bravimex.hub.content.overlays.OverlayFactory", BackgroundAudioService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_overlayFactory);
  }

  @Override
  public BackgroundAudioService get() {
    // The service is built with its no-argument constructor, then its fields are filled.
    BackgroundAudioService result = new BackgroundAudioService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BackgroundAudioService object) {
    // Writes straight into the package-visible fields, which is why they are not private.
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._overlayFactory = _overlayFactory.get();
  }
}
