/*
 * Publishes the library's folios to the JavaScript side under the name libraryService. On first
 * activation it creates two signal handlers and subscribes them to the folio map's add and remove
 * signals. It also hooks the per-folio signals of folios already present, then returns a full
 * snapshot from getInitJson. Later additions and removals go out as incremental messages under
 * libraryService.folioMap.
 */
package bravimex.hub.jsapi;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.model.Folio;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.collection.SignalingMap;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class LibraryApi extends FolioApiService {
	private Signal.Handler<List<Folio>> _folioRemovedHandler = null;
	private Signal.Handler<List<Folio>> _folioAddedHandler = null;
	private LibraryModel _libraryModel = null;
	
	@Inject
	LibraryApi(LibraryModel libraryModel) {
		_libraryModel = libraryModel;
	}
	
	@Override
	public String getName() {
		return "libraryService";
	}
	
	@Override
	public JSONObject onActivate() {
		// init must run first, because it creates the handler objects; until then both handler
		// fields are null.
		init();
		
		// Add a listener for each Folio in the Library
		SignalingMap<String, Folio> folios = _libraryModel.getFolios();
		if(folios != null) {
			folios.getAddSignal().add(_folioAddedHandler);
			folios.getRemoveSignal().add(_folioRemovedHandler);

			for(Folio folio : folios.values()) {
				addFolioSignals(folio);
			}
		}
		
		return super.onActivate();
	}
	
	@Override
	protected JSONObject getInitJson() {
		// Produces {"path":"libraryService","update":{"folioMap":[...]}} with one entry per folio.
		// On a JSONException it returns null, and the mediator's initializeServices leaves a null
		// out of the _initialize batch.
		JSONObject json = null;
		
		try {
			json = new JSONObject();
			json.put("path", getName());
			JSONObject update = new JSONObject();
			JSONArray folioArray = new JSONArray();
			SignalingMap<String, Folio> folios = _libraryModel.getFolios();
			// A null folio map yields an empty folioMap array rather than a missing key.
			Map<String, Folio> folioMap = folios != null ? folios.clone() : null;
			if(folioMap != null) {
				for(Folio folio : folioMap.values()) {
					folioArray.put(getFolioJson(folio));
				}
			}
			update.put("folioMap", folioArray);
			json.put("update", update);
		} catch(JSONException ex) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
			json = null;
		}
		
		return json;
	}
	
	@Override
	protected void init() {
		super.init();
		
		_folioAddedHandler = new Signal.Handler<List<Folio>>() {
			@Override
			public void onDispatch(List<Folio> value) {
				onFolioAdded(value);
			}
		};
		
		_folioRemovedHandler = new Signal.Handler<List<Folio>>() {
			@Override
			public void onDispatch(List<Folio> value) {
				onFolioRemoved(value);
			}
		};
	}
	
	@Override
	protected void sendFolioUpdate(JSONObject update, Folio folio)
			throws JSONException {
		JSONObject message = new JSONObject();
		message.put("update", update);
		// For a folio with id abc the subpath is folioMap['abc'], so sendUpdate targets
		// libraryService.folioMap['abc']; nothing is sent while the service is inactive.
		this.sendUpdate(message, "folioMap['" + folio.getId() + "']");
	}
	
	private void sendFolioMapUpdate(JSONObject folioMapUpdate) throws JSONException {
		sendUpdate(folioMapUpdate, "folioMap");
	}
	
	/**
	 * Each added folio has its signals hooked before its JSON is taken, and the whole batch goes
	 * out as one {"add":[...]} message. If building the message throws, the error is logged and
	 * nothing is sent, but signals already hooked stay hooked.
	 */
	private void onFolioAdded(List<Folio> list) {
		try {
			JSONObject message = new JSONObject();
			JSONArray changeArray = new JSONArray();
			
			for(Folio folio : list) {
				addFolioSignals(folio);
				changeArray.put(getFolioJson(folio));
			}
			
			message.put("add", changeArray);
			sendFolioMapUpdate(message);
		} catch(JSONException ex) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
		}
	}

	/**
	 * Removals are sent by id only, as {"remove":["id1",...]} under libraryService.folioMap.
	 */
	private void onFolioRemoved(List<Folio> list) {
		try {
			JSONObject message = new JSONObject();
			JSONArray changeArray = new JSONArray();
			
			for(Folio folio : list) {
				removeFolioSignals(folio);
				changeArray.put(folio.getId());
			}
			
			message.put("remove", changeArray);
			sendFolioMapUpdate(message);
		} catch(JSONException ex) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
		}
	}
}
