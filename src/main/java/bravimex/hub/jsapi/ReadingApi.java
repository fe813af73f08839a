/*
 * Publishes the folio currently open in the folio view to the JavaScript side, under
 * readingService.currentFolio. First activation creates the change handler in init, hooks the
 * current folio's signals and subscribes to the view model's current-folio signal. When the folio
 * changes, signals move from the old folio to the new one and a fresh snapshot is sent.
 */
package bravimex.hub.jsapi;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.model.Folio;
import bravimex.hub.signal.ChangeSignalMessage;
import bravimex.hub.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class ReadingApi extends FolioApiService {
	private FolioViewModel _folioViewModel;
	private Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChanged = null;
	
	@Inject
	public ReadingApi(FolioViewModel folioViewModel) {
		_folioViewModel = folioViewModel;
	}
	
	@Override
	public String getName() {
		return "readingService";
	}
	
	@Override
	protected JSONObject getInitJson() {
		JSONObject json = null;
		
		try {
			// Returns {"path":"readingService","update":{"currentFolio":...}}, or null if building
			// it throws.
			json = getFolioUpdateJson(getCurrentFolio());
		} catch(JSONException ex) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
		}

		return json;
	}

	@Override
	public JSONObject onActivate() {
		init();
		
		// Add a listener on the current Folio
		addFolioSignals(getCurrentFolio());
		_folioViewModel.getCurrentFolioChangedSignal().add(_currentFolioChanged);
		
		return super.onActivate();
	}
	
	@Override
	protected void sendFolioUpdate(JSONObject update, Folio folio) throws JSONException {
		JSONObject message = new JSONObject();
		message.put("update", update);
		// The folio argument is ignored: every per-folio change goes to
		// readingService.currentFolio, because only one folio is tracked.
		sendUpdate(message, "currentFolio");
	}
	
	@Override
	protected void init() {
		super.init();
		
		_currentFolioChanged = new Signal.Handler<ChangeSignalMessage<Folio>>() {
			@Override
			public void onDispatch(ChangeSignalMessage<Folio> message) {
				onCurrentFolioChanged(message.getOldValue(), message.getNewValue());
			}
		};
	}

	private Folio getCurrentFolio() {
		return _folioViewModel.getCurrentFolio();
	}

	private void onCurrentFolioChanged(Folio oldValue, Folio newValue) {
		removeFolioSignals(oldValue);
		
		// A change to no folio unhooks the old one but sends nothing to the JavaScript side.
		if(newValue != null) {
			addFolioSignals(newValue);
			
			try {
				sendUpdate(getFolioUpdateJson(newValue));
			} catch (JSONException ex) {
				DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
			}
		}
	}

	private JSONObject getFolioUpdateJson(Folio folio) throws JSONException {
		JSONObject message = new JSONObject();
		message.put("path", getName());
		JSONObject update = new JSONObject();
		update.put("currentFolio", getFolioJson(folio));
		message.put("update", update);
		
		return message;
	}
}
