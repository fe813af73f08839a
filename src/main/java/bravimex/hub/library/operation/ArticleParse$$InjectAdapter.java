/*
 * Injects fields into `ArticleParse` instances that already exist. It cannot create one: it has no
 * `get` and no provide key. `attach` looks up five field bindings and the field injector for the
 * `Operation` superclass. `injectMembers` sets this class's fields first and then hands the same
 * object to that superclass injector for its inherited fields.
 */
package bravimex.hub.library.operation;

import bravimex.hub.foliomodel.parser.FolioXmlReader;
import bravimex.hub.logging.LoggingService;
import bravimex.hub.persistence.PersistenceManager;
import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ArticleParse$$InjectAdapter extends Binding<ArticleParse> implements MembersInjector<ArticleParse> {
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<LoggingService> _loggingService;
  private Binding<Operation> supertype;

  public ArticleParse$$InjectAdapter() {
    // The null provide key registers only the "members/" key, so the graph can inject fields but
    // never construct `ArticleParse`. The `false` marks it as not a singleton.
    super(null, "members/bravimex.hub.library.operation.ArticleParse", false, ArticleParse.class);
  }
  @Override
  public void attach(Linker linker) {
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("bravimex.hub.foliomodel.parser.FolioXmlReader", ArticleParse.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("bravimex.hub.utils.factories.StreamFactory", ArticleParse.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("bravimex.hub.utils.FileUtils", ArticleParse.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("bravimex.hub.persistence.PersistenceManager", ArticleParse.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("bravimex.hub.logging.LoggingService", ArticleParse.class);
    // The "members/" key requests `Operation`'s field injector, not a provider of `Operation`
    // objects.
    supertype = (Binding<Operation>) linker.requestBinding("members/bravimex.hub.library.operation.Operation", ArticleParse.class, false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_loggingService);
    // Listing the superclass injector here makes the graph link it before this adapter's
    // `injectMembers` is used.
    injectMembersBindings.add(supertype);
  }
  @Override
  public void injectMembers(ArticleParse object) {
    object._folioXmlReader = _folioXmlReader.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._loggingService = _loggingService.get();
    // Inherited `Operation` fields are filled after this class's own five fields.
    supertype.injectMembers(object);
  }
}
