package bravimex.hub.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<AssetUtils>} implementation which satisfies
 * Dagger's infrastructure requirements by injecting the constructor.
 *
 * This class is public for use with the Dagger Compiler only.
 */
public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {
  private Binding<Context> context;

  public AssetUtils$$InjectAdapter() {
    super("bravimex.hub.utils.AssetUtils", "members/bravimex.hub.utils.AssetUtils", true, AssetUtils.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Context is a constructor argument, so its binding is requested here and listed in
    // injectableBindings.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> injectMembersBindings) {
    injectableBindings.add(context);
  }

  @Override
  public AssetUtils get() {
    // The context binding must be linked through attach before this is called.
    return new AssetUtils(context.get());
  }

}
