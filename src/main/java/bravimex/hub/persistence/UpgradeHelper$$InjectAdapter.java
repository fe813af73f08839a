/*
 * Builds UpgradeHelper instances for the Dagger object graph and fills their four injected fields.
 * The linker first calls attach to look up one binding per field by its type key. getDependencies
 * then reports all of them as member-injection dependencies, since the constructor takes nothing.
 * get creates the object with the no-argument constructor and hands it to injectMembers, which
 * assigns each field from its binding.
 */
package bravimex.hub.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper>
    implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
  private Binding<bravimex.hub.utils.SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<bravimex.hub.entitlement.EntitlementService> _entitlementService;
  private Binding<bravimex.hub.utils.FileUtils> _fileUtils;
  private Binding<bravimex.hub.utils.concurrent.BackgroundExecutor> _backgroundExecutor;

  public UpgradeHelper$$InjectAdapter() {
    // The first key is used when an instance is provided and the second when only members are
    // injected. true marks the binding as a singleton, matching the @Singleton annotation on
    // UpgradeHelper.
    super("bravimex.hub.persistence.UpgradeHelper", "members/bravimex.hub.persistence.UpgradeHelper",
            true, UpgradeHelper.class);
  }

  /**
   * This must run before get or injectMembers, because the four binding fields stay null until the
   * linker fills them here.
   */
  @Override
  public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<bravimex.hub.utils.SharedPreferencesFactory>)linker
            .requestBinding("bravimex.hub.utils.SharedPreferencesFactory",
                UpgradeHelper.class);
    _entitlementService = (Binding<bravimex.hub.entitlement.EntitlementService>)linker
            .requestBinding("bravimex.hub.entitlement.EntitlementService", UpgradeHelper.class);
    _fileUtils = (Binding<bravimex.hub.utils.FileUtils>)linker.requestBinding(
            "bravimex.hub.utils.FileUtils",
                UpgradeHelper.class);
    _backgroundExecutor = (Binding<bravimex.hub.utils.concurrent.BackgroundExecutor>)linker
            .requestBinding("bravimex.hub.utils.concurrent.BackgroundExecutor",
                UpgradeHelper.class);
  }

  /**
   * All four bindings go into the member-injection set and none into getBindings, because the
   * constructor has no parameters.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public UpgradeHelper get() {
    UpgradeHelper result = new UpgradeHelper();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UpgradeHelper object) {
    // These fields are assigned directly, so they must stay visible from this package; each value
    // comes from its binding's own get.
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._entitlementService = _entitlementService.get();
    object._fileUtils = _fileUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
