/*
 * Supplies SlideshowAnimator's single injected field. attach looks up the AnimatorSetFactory
 * binding through the linker, getDependencies reports it as a members-injection dependency, and
 * injectMembers copies the binding's value into the animator. attach must run before
 * injectMembers, because the binding field stays null until then.
 */
package bravimex.hub.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Used internally by Dagger to perform member injection.
 */
public final class SlideshowAnimator$$InjectAdapter extends Binding<SlideshowAnimator> implements MembersInjector<SlideshowAnimator> {
  private Binding<AnimatorSetFactory> _animatorSetFactory;

  public SlideshowAnimator$$InjectAdapter() {
    super(null, "members/bravimex.hub.content.overlays.SlideshowAnimator", NOT_SINGLETON, SlideshowAnimator.class);
  }

  @Override
  public void attach(Linker linker) {
    _animatorSetFactory = (Binding<AnimatorSetFactory>) linker.requestBinding("bravimex.hub.content.overlays.AnimatorSetFactory", SlideshowAnimator.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_animatorSetFactory);
  }

  @Override
  public void injectMembers(SlideshowAnimator object) {
    object._animatorSetFactory = _animatorSetFactory.get();
  }
}
