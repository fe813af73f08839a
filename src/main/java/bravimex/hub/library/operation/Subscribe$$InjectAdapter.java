/*
 * Dagger members binding that fills the injected fields of a Subscribe. attach must run first,
 * because it asks the linker for the EntitlementService and FolioFactory bindings and the
 * Operation members binding, and these fields stay null until then. getDependencies reports all
 * three so the graph can link them. injectMembers copies a resolved value into each of Subscribe's
 * two fields.
 */
package bravimex.hub.library.operation;

import bravimex.hub.entitlement.EntitlementService;
import bravimex.hub.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class Subscribe$$InjectAdapter extends Binding<Subscribe> implements MembersInjector<Subscribe> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<Operation> supertype;

  public Subscribe$$InjectAdapter() {
    super(null, "members/bravimex.hub.library.operation.Subscribe", false, bravimex.hub.library.operation.Subscribe.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("bravimex.hub.entitlement.EntitlementService", bravimex.hub.library.operation.Subscribe.class);
    _folioFactory = (Binding<FolioFactory>)linker.requestBinding("bravimex.hub.model.FolioFactory", bravimex.hub.library.operation.Subscribe.class);
    supertype = (Binding<Operation>)linker.requestBinding("members/bravimex.hub.library.operation.Operation", bravimex.hub.library.operation.Subscribe.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> reqs) {
    reqs.add(_entitlementService);
    reqs.add(_folioFactory);
    reqs.add(supertype);
  }

  @Override
  public void injectMembers(Subscribe object) {
    object._entitlementService = _entitlementService.get();
    object._folioFactory = _folioFactory.get();
    // Runs after the subclass fields are set, so that Operation's own injected members are filled
    // through the supertype binding as well.
    supertype.injectMembers(object);
  }
}
