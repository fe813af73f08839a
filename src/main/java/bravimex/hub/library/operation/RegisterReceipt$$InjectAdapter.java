/*
 * Dagger members injector for RegisterReceipt, which callers construct themselves and then inject.
 * attach requests the EntitlementService binding and Operation's members binding. injectMembers
 * sets the entitlement service field and then passes the same object to Operation's injector so
 * the inherited fields are filled too. The class implements no Provider, so the provide key is
 * null and the binding is not a singleton.
 */
package bravimex.hub.library.operation;

import bravimex.hub.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RegisterReceipt$$InjectAdapter extends Binding<RegisterReceipt> implements MembersInjector<RegisterReceipt> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public RegisterReceipt$$InjectAdapter() {
    super(null, "members/bravimex.hub.library.operation.RegisterReceipt", false, RegisterReceipt.class);
  }

  @Override public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("bravimex.hub.entitlement.EntitlementService", RegisterReceipt.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/bravimex.hub.library.operation.Operation", RegisterReceipt.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(RegisterReceipt object) {
    object._entitlementService = _entitlementService.get();
    // Runs after the subclass field is set, so both the subclass field and the inherited fields
    // are injected once injectMembers returns.
    supertype.injectMembers(object);
  }
}
