/*
 * Lets the dependency graph create and fill in ApplicationOpenHelper. attach looks up the bindings
 * by key, getDependencies reports them, and get builds the helper from the Context and then calls
 * injectMembers. attach must run before get or injectMembers, because the binding fields stay null
 * until then.
 */
package bravimex.hub.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper> implements MembersInjector<ApplicationOpenHelper>, Provider<ApplicationOpenHelper> {
  private Binding<UpgradeHelper> upgradeHelper;
  private Binding<Context> context;
  private Binding<OrmLiteSqliteOpenHelper> supertype;

  public ApplicationOpenHelper$$InjectAdapter() {
    // The first key names the provided type and the second names its members-injection key; true
    // marks the binding as a singleton, which matches the class annotation.
    super("bravimex.hub.persistence.ApplicationOpenHelper", "members/bravimex.hub.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class);
    upgradeHelper = (Binding<UpgradeHelper>) linker.requestBinding("bravimex.hub.persistence.UpgradeHelper", ApplicationOpenHelper.class);
    // The members/ key asks only for the superclass's member injection and not for a way to
    // construct it.
    supertype = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The Context goes in the get set because the constructor needs it, while upgradeHelper and
    // the superclass are only used when members are injected.
    getBindings.add(context);
    injectMembersBindings.add(upgradeHelper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ApplicationOpenHelper get() {
    // Member injection runs right after construction, so _upgradeHelper is set before the database
    // can reach onUpgrade.
    ApplicationOpenHelper result = new ApplicationOpenHelper(context.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ApplicationOpenHelper object) {
    object._upgradeHelper = upgradeHelper.get();
    // The subclass field is set first, then the superclass's injectable members.
    supertype.injectMembers(object);
  }

}
