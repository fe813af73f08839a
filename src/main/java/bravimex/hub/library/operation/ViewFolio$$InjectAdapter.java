/*
 * Dagger members binding for ViewFolio. attach requests the FolioOpenController binding and the
 * Operation members binding, and getDependencies reports both so the graph can link them.
 * injectMembers sets the controller field first, then lets the supertype binding fill Operation's
 * members. attach has to run before injectMembers, because the bindings are null until then.
 */
package bravimex.hub.library.operation;

import bravimex.hub.library.FolioOpenController;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ViewFolio$$InjectAdapter extends Binding<ViewFolio> implements MembersInjector<ViewFolio> {
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<Operation> supertype;

  public ViewFolio$$InjectAdapter() {
    super(null, "members/bravimex.hub.library.operation.ViewFolio", false, bravimex.hub.library.operation.ViewFolio.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioOpenController = (Binding<FolioOpenController>)linker.requestBinding("bravimex.hub.library.FolioOpenController", bravimex.hub.library.operation.ViewFolio.class);
    supertype = (Binding<Operation>)linker.requestBinding("members/bravimex.hub.library.operation.Operation", bravimex.hub.library.operation.ViewFolio.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> reqs) {
    reqs.add(_folioOpenController);
    reqs.add(supertype);
  }

  @Override
  public void injectMembers(ViewFolio object) {
    object._folioOpenController = _folioOpenController.get();
    supertype.injectMembers(object);
  }
}
