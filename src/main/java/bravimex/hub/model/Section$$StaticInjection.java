/*
 * Sets Section's static persistence manager: attach() looks up the PersistenceManager binding, and
 * inject() stores its instance in the field Section.getDao() needs before it can create the DAO.
 */
package bravimex.hub.model;

import bravimex.hub.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * This class is generated, do not modify */
public final class Section$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("bravimex.hub.persistence.PersistenceManager", Section.class);
  }

  @Override public void inject() {
    Section._persistenceManager = _persistenceManager.get();
  }

}
