/*
 * Dagger members injector that fills ContentImpl's five package-private @Inject fields. The linker
 * first resolves a binding for each dependency type in attach, getDependencies reports those
 * bindings to the graph, and injectMembers then copies one instance from each binding into the
 * target object.
 */
package bravimex.hub.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ContentImpl$$InjectAdapter extends
		Binding<ContentImpl>implements
		MembersInjector<ContentImpl> {
	private Binding<bravimex.hub.persistence.PersistenceManager> _persistenceManager;
	private Binding<bravimex.hub.signal.SignalFactory> _signalFactory;
	private Binding<bravimex.hub.utils.concurrent.BackgroundExecutor> _executor;
	private Binding<bravimex.hub.utils.FileUtils> _fileUtils;
	private Binding<bravimex.hub.utils.StorageUtils> _storageUtils;

	public ContentImpl$$InjectAdapter() {
		// There is no provide key, only a members key: ContentImpl is abstract, so this binding
		// only fills the fields of instances made elsewhere, and it is not a singleton.
		super(null, "members/bravimex.hub.model.ContentImpl", false,
				ContentImpl.class);
	}

	@Override
	public void attach(Linker linker) {
		// Each dependency is looked up by its type key; this must run before injectMembers, whose
		// get() calls would otherwise hit null bindings.
		_persistenceManager = (Binding<bravimex.hub.persistence.PersistenceManager>) linker
				.requestBinding("bravimex.hub.persistence.PersistenceManager",
						ContentImpl.class);
		_signalFactory = (Binding<bravimex.hub.signal.SignalFactory>) linker
				.requestBinding("bravimex.hub.signal.SignalFactory",
						ContentImpl.class);
		_executor = (Binding<bravimex.hub.utils.concurrent.BackgroundExecutor>) linker
				.requestBinding(
						"bravimex.hub.utils.concurrent.BackgroundExecutor",
						ContentImpl.class);
		_fileUtils = (Binding<bravimex.hub.utils.FileUtils>) linker
				.requestBinding("bravimex.hub.utils.FileUtils", ContentImpl.class);
		_storageUtils = (Binding<bravimex.hub.utils.StorageUtils>) linker
				.requestBinding("bravimex.hub.utils.StorageUtils",
						ContentImpl.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		// These are listed as member-injection dependencies so the graph links them before any
		// injection happens.
		injectMembersBindings.add(_persistenceManager);
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(_storageUtils);
	}

	@Override
	public void injectMembers(ContentImpl object) {
		object._persistenceManager = _persistenceManager.get();
		object._signalFactory = _signalFactory.get();
		object._executor = _executor.get();
		object._fileUtils = _fileUtils.get();
		object._storageUtils = _storageUtils.get();
	}
}
