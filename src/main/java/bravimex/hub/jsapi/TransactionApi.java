/*
 * Bridges folio operations to JavaScript. add builds an operation from the action's type and
 * folio, tracks it and starts it on the background executor, while call finds a running operation
 * by id in the operation manager and cancels, pauses or resumes it. Tracking is keyed by operation
 * id in _transactionProgress. The first put for an id attaches the three signal handlers and
 * announces the transaction; the removed signal untracks it, detaching them and announcing its
 * removal. State changes are forwarded as they arrive, but progress is forwarded only when its
 * whole percent differs from the last value sent.
 */
package bravimex.hub.jsapi;

import bravimex.hub.MainApplication;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.operation.BaseFolioDownload;
import bravimex.hub.library.operation.DownloadProgress;
import bravimex.hub.library.operation.FolioArchive;
import bravimex.hub.library.operation.FolioPurchase;
import bravimex.hub.library.operation.FolioUpdate;
import bravimex.hub.library.operation.LibraryUpdate;
import bravimex.hub.library.operation.Operation;
import bravimex.hub.library.operation.OperationFactory;
import bravimex.hub.library.operation.OperationManager;
import bravimex.hub.library.operation.ViewFolio;
import bravimex.hub.model.Folio;
import bravimex.hub.purchasing.PurchasingActivity;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.collection.SignalingMap;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import android.app.Activity;

import com.google.common.base.Strings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The transactions service: JavaScript buys, downloads, updates, archives and views folios through
 * it, and cancels, pauses or resumes them. Each transaction is an operation whose id is one of the
 * folio's "currentTransactions". One instance is shared by all mediators.
 * <p>
 * add {type: "download"|"update"|"purchase"|"archive"|"view", folioId, id (optional)} starts one,
 * and add {type: "libraryUpdate"} refreshes the library's folio list from the server;
 * call {method: "cancel"|"pause"|"resume", id} acts on one. The service sends "transactions" as a
 * list of transactions, then {add: [..]} and {remove: [ids]} on "transactions" and
 * {update: {state|progress}} on "transactions['id']".
 */
@Singleton
public class TransactionApi extends JsApiService {
	private final OperationFactory _operationFactory;
	private final OperationManager _operationManager;
	private final LibraryModel _libraryModel;
	private final BackgroundExecutor _executor;

	/**
	 * Transactions whose signals this service follows, keyed by id, with the last progress sent.
	 */
	private final Map<String, Integer> _transactionProgress = new ConcurrentHashMap<String, Integer>();

	/* Kept as fields: signals hold their handlers weakly. */
	private final Signal.Handler<Operation<?>> _stateChangedHandler = new Signal.Handler<Operation<?>>() {
		@Override
		public void onDispatch(Operation<?> operation) {
			// Every state change of a followed transaction is sent, unfiltered, as the state's
			// enum name under "state".
			sendTransactionUpdate(operation, "state", operation.getState().name());
		}
	};

	private final Signal.Handler<Operation<?>> _progressHandler = new Signal.Handler<Operation<?>>() {
		@Override
		public void onDispatch(Operation<?> operation) {
			Integer progress = getProgress(operation);
			// only whole-percent changes of followed transactions are sent
			Integer previous = _transactionProgress.get(operation.getId());
			// previous is null once untrack has dropped the id, so a late progress dispatch sends
			// nothing. For example, at 1,000 of 4,000 bytes the value is 25; a dispatch at 1,030
			// bytes still gives 25 and is skipped.
			if (previous != null && !previous.equals(progress)) {
				// Stored before sending, so the next dispatch is compared with the value
				// JavaScript now has.
				_transactionProgress.put(operation.getId(), progress);
				sendTransactionUpdate(operation, "progress", progress);
			}
		}
	};

	private final Signal.Handler<Operation<?>> _removedHandler = new Signal.Handler<Operation<?>>() {
		@Override
		public void onDispatch(Operation<?> operation) {
			// untrack detaches all three handlers, this one included, and sends the remove
			// message.
			untrack(operation);
		}
	};

	@Inject
	public TransactionApi(OperationFactory operationFactory, OperationManager operationManager, LibraryModel libraryModel, BackgroundExecutor executor) {
		_operationFactory = operationFactory;
		_operationManager = operationManager;
		_libraryModel = libraryModel;
		_executor = executor;
	}

	@Override
	public String getName() {
		return "transactionService";
	}

	@Override
	public JSONObject onActivate() {
		// Transactions already running, such as downloads resumed at start, are followed too.
		for (Operation<?> operation : _operationManager.getCurrentOperations().clone().values()) {
			// Operations that getTransactionType doesn't recognise are skipped. track ignores ids
			// already followed, so activating again sends no duplicate add.
			if (getTransactionType(operation) != null) {
				track(operation);
			}
		}

		return super.onActivate();
	}

	@Override
	protected JSONObject getInitJson() {
		JSONObject json = null;

		try {
			json = new JSONObject();
			json.put("path", getName());
			JSONArray transactions = new JSONArray();
			for (Operation<?> operation : _operationManager.getCurrentOperations().clone().values()) {
				if (getTransactionType(operation) != null) {
					transactions.put(getTransactionJson(operation));
				}
			}
			JSONObject update = new JSONObject();
			update.put("transactions", transactions);
			json.put("update", update);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			// A partly built message is dropped, and the caller gets null instead.
			json = null;
		}

		return json;
	}

	@Override
	protected void add(JsApiAction action) {
		try {
			String type = action.data.getString("type");
			if (type.equals("libraryUpdate")) {
				// The HTML library's refresh of the folio list from the server. Null while a sign-in
				// or another update runs.
				Operation<?> update = _libraryModel.update();
				// Null means no update was begun, so nothing is tracked. Unlike the folio
				// transactions below, no start call is made here.
				if (update != null) {
					track(update);
				}
				return;
			}
			String folioId = action.data.getString("folioId");
			// optString with a null default, then emptyToNull, turns a missing or empty id into
			// null before it reaches the factory.
			String id = Strings.emptyToNull(action.data.optString("id", null));

			SignalingMap<String, Folio> folios = _libraryModel.getFolios();
			Folio folio = (folios != null) ? folios.get(folioId) : null;
			// Covers both a library with no folio map and a folioId not in it.
			if (folio == null) {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "No folio with id %s for the %s transaction", folioId, type);
				return;
			}

			Operation<?> operation = createOperation(type, id, folio);
			if (operation != null) {
				// Tracked before start, so the handlers are attached and the add message is sent
				// before any state or progress change of the new operation.
				track(operation);
				operation.start(_executor);
			}
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Invalid transaction");
		} catch (Operation.DoubleStartException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Transaction started twice");
		}
	}

	@Override
	protected void call(JsApiAction action) {
		try {
			String method = action.data.getString("method");
			String id = action.data.getString("id");
			// Only operations in the manager's current map can be acted on. An id not found there
			// is logged and ignored.
			Operation<?> operation = _operationManager.getCurrentOperations().get(id);

			if (operation == null) {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "No transaction with id %s", id);
			} else if (method.equals("cancel")) {
				operation.cancel();
			} else if (method.equals("pause")) {
				operation.pause();
			} else if (method.equals("resume")) {
				operation.resume();
			} else {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer: %s", method);
			}
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}

	private Operation<?> createOperation(String type, String id, Folio folio) {
		if (type.equals("download")) {
			return _operationFactory.createFolioDownload(id, folio);
		} else if (type.equals("update")) {
			return _operationFactory.createFolioUpdate(id, folio);
		} else if (type.equals("archive")) {
			return _operationFactory.createFolioArchive(id, folio);
		} else if (type.equals("view")) {
			return _operationFactory.createViewFolio(id, folio);
		} else if (type.equals("purchase")) {
			Activity activity = MainApplication.getCurrentActivity();
			// Purchasing needs the activity in front to be a PurchasingActivity. Otherwise this
			// falls through to return null, so add neither tracks nor starts anything.
			if (activity instanceof PurchasingActivity) {
				return _operationFactory.createFolioPurchase(id, folio, (PurchasingActivity) activity);
			}
			DpsLog.w(DpsLogCategory.JS_BRIDGE, "Cannot purchase folio %s without a purchasing activity", folio.getId());
		} else {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown transaction type: %s", type);
		}
		return null;
	}

	/**
	 * The transaction type of an operation, or null for operations that are not transactions.
	 */
	private static String getTransactionType(Operation<?> operation) {
		// Checked in this order, so an operation that is an instance of more than one of these
		// classes gets the first type listed.
		if (operation instanceof LibraryUpdate) {
			return "libraryUpdate";
		} else if (operation instanceof FolioUpdate) {
			return "update";
		} else if (operation instanceof BaseFolioDownload) {
			return "download";
		} else if (operation instanceof FolioPurchase) {
			return "purchase";
		} else if (operation instanceof FolioArchive) {
			return "archive";
		} else if (operation instanceof ViewFolio) {
			return "view";
		}
		return null;
	}

	/**
	 * Percent downloaded for downloads of a known size, else 0.
	 */
	private static Integer getProgress(Operation<?> operation) {
		Object progress = operation.getProgress();
		if (progress instanceof DownloadProgress) {
			DownloadProgress downloadProgress = (DownloadProgress) progress;
			if (downloadProgress.getTotalBytes() > 0) {
				// Multiplies before dividing, and the integer result truncates. For example, 3,500
				// of 7,000 bytes gives 350,000 / 7,000 = 50, and 6,999 of 7,000 gives 99, not 100.
				return (int) (downloadProgress.getBytesDownloaded() * 100 / downloadProgress.getTotalBytes());
			}
		}
		// Operations that aren't downloads, and downloads whose total size isn't known yet, report
		// 0.
		return 0;
	}

	private JSONObject getTransactionJson(Operation<?> operation) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", operation.getId());
		json.put("type", getTransactionType(operation));
		// JavaScript receives an explicit null folioId when the operation's owner isn't a Folio.
		json.put("folioId", (operation.getOwner() instanceof Folio) ? ((Folio) operation.getOwner()).getId() : JSONObject.NULL);
		json.put("state", operation.getState().name());
		json.put("progress", getProgress(operation));
		json.put("isCancelable", operation.isCancelable());
		json.put("isPausable", operation.isPausable());
		return json;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void track(Operation operation) {
		// put returns the previous value, so the handlers and the add message happen only the
		// first time an id is tracked. A repeat call only resets its stored progress.
		if (_transactionProgress.put(operation.getId(), getProgress(operation)) == null) {
			operation.getStateChangeSignal().add(_stateChangedHandler);
			operation.getProgressSignal().add(_progressHandler);
			operation.getRemovedSignal().add(_removedHandler);

			try {
				JSONObject message = new JSONObject();
				message.put("add", new JSONArray().put(getTransactionJson(operation)));
				// List changes go to the "transactions" path, while per-transaction updates go to
				// the indexed path built in sendTransactionUpdate.
				sendUpdate(message, "transactions");
			} catch (JSONException e) {
				DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			}
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void untrack(Operation operation) {
		// remove returns null for an id that isn't followed, so a repeated removal detaches
		// nothing and sends nothing.
		if (_transactionProgress.remove(operation.getId()) != null) {
			operation.getStateChangeSignal().remove(_stateChangedHandler);
			operation.getProgressSignal().remove(_progressHandler);
			operation.getRemovedSignal().remove(_removedHandler);

			try {
				JSONObject message = new JSONObject();
				message.put("remove", new JSONArray().put(operation.getId()));
				sendUpdate(message, "transactions");
			} catch (JSONException e) {
				DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			}
		}
	}

	private void sendTransactionUpdate(Operation<?> operation, String name, Object value) {
		try {
			JSONObject update = new JSONObject();
			update.put(name, value);
			JSONObject message = new JSONObject();
			message.put("update", update);
			// The path indexes the list by id; an operation with id t1 is updated at
			// transactions['t1'].
			sendUpdate(message, "transactions['" + operation.getId() + "']");
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}
}
