/*
 * Fills Subscription's static persistence manager: attach() requests the PersistenceManager
 * binding, and inject() assigns its instance to the static field that Subscription.getDao() reads
 * the first time it creates the DAO.
 */
package bravimex.hub.model;

import bravimex.hub.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * This class is generated, do not modify */
public final class Subscription$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("bravimex.hub.persistence.PersistenceManager", Subscription.class);
  }

  @Override public void inject() {
    Subscription._persistenceManager = _persistenceManager.get();
  }

}
