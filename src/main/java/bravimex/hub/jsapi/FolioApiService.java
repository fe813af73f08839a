/*
 * Abstract base for bridge services that expose Folio models to JavaScript. getFolioJson builds a
 * full snapshot by walking FOLIO_PROP_NAME_MAP through getFolioJsonValue. The handlers created by
 * init, once registered by addFolioSignals, turn property changes and operation add/remove events
 * into partial updates for the subclass's sendFolioUpdate. init must run before addFolioSignals,
 * because the handler fields stay null until then. One pair of handler objects is shared by every
 * registered folio, so removeFolioSignals detaches a folio by removing those same instances.
 */
package bravimex.hub.jsapi;

import bravimex.hub.R;
import bravimex.hub.MainApplication;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.library.operation.BaseFolioDownload;
import bravimex.hub.library.operation.FolioArchive;
import bravimex.hub.library.operation.FolioPurchase;
import bravimex.hub.library.operation.Operation;
import bravimex.hub.library.operation.OperationOwner;
import bravimex.hub.model.Folio;
import bravimex.hub.model.PropertyChange;
import bravimex.hub.signal.Signal;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FolioApiService extends JsApiService {

    /**
     * Model-side property names whose change makes onFolioChanged recompute and send "state",
     * since getFolioState reads these values.
     */
    protected static final List<String> FOLIO_STATE_PROPERTIES = Arrays.asList("currentStateChangingOperation", "isInstalled", "canDownload", "canPurchase");

    /**
     * Keys are the model property names used by PropertyChange and getFolioJsonValue; values are
     * the names JavaScript receives, e.g. "magazineTitle" goes out as "title" and "isFree" as
     * "broker".
     */
    protected static final Map<String, String> FOLIO_PROP_NAME_MAP = new HashMap<String, String>() {{
        put("id", "id");
        put("downloadSize", "downloadSize");
        put("magazineTitle", "title");
        put("canDownload", "isDownloadable");
        put("isViewable", "isViewable");
        put("canArchive", "isArchivable");
        put("canUpdate", "isUpdatable");
        put("productId", "productId");
        put("folioNumber", "folioNumber");
        put("date", "publicationDate");
        put("description", "folioDescription");
        put("price", "price");
        put("filter", "filter");
        put("targetDimensions", "targetDimensions");
        put("canPurchase", "isPurchasable");
        put("entitlementType", "entitlementType");
        put("hasSections", "hasSections");
        put("isFree", "broker");
        put("isCompatible", "isCompatible");
        put("state", "state");
        put("currentTransactions", "currentTransactions");
        put("isThirdPartyEntitled", "isThirdPartyEntitled");
        put("storeDescription", "description");
    }};

    /**
     * Created once in init and shared across all folios, so handler identity is what lets
     * removeFolioSignals detach them.
     */
    private Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = null;
    private Signal.Handler<List<Operation<?>>> _folioCurrentOperationsChanged = null;

    protected void init() {
        // The handlers only forward to protected methods, so subclasses change behaviour by
        // overriding those methods, not by replacing the handlers.
        _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> changeList) {
                onFolioChanged(changeList);
            }
        };

        _folioCurrentOperationsChanged = new Signal.Handler<List<Operation<?>>>() {
            @Override
            public void onDispatch(List<Operation<?>> ops) {
                onFolioCurrentOperationsChanged(ops);
            }
        };
    }

    /**
     * Merges a batch of changes into one partial update. The folio is taken from the first change
     * and used for every value in the batch.
     */
    protected void onFolioChanged(List<PropertyChange<Folio>> changeList) {
        try {
            JSONObject data = new JSONObject();
            Folio folio = null;
            boolean stateChanged = false;

            for (PropertyChange<Folio> propertyChange : changeList) {
                if (folio == null)
                    folio = propertyChange.getChangedObject();

                // An unmapped name gives a null key here, and getFolioJsonValue returns null for
                // unknown names, so either null drops the property. Derived properties such as
                // "price" or "state" ignore the reported new value and are recomputed from the
                // folio.
                String folioPropName = FOLIO_PROP_NAME_MAP.get(propertyChange.getPropertyName());
                Object folioNewValue = getFolioJsonValue(folio, propertyChange.getPropertyName(), propertyChange.getNewValue());

                // Skip any properties which don't have appropriate mappings
                if (folioPropName != null && folioNewValue != null)
                    data.put(folioPropName, folioNewValue);

                // State is computed once after the loop, because several flags may change in one
                // batch.
                if (FOLIO_STATE_PROPERTIES.contains(propertyChange.getPropertyName()))
                    stateChanged = true;

                // isThirdPartyEntitled is derived from the entitlement type, so it has to be
                // resent whenever that type changes.
                if ("entitlementType".equals(propertyChange.getPropertyName()))
                    data.put("isThirdPartyEntitled", getFolioJsonValue(folio, "isThirdPartyEntitled", null));

                // Free status changes both the price text and the entitlement fallback (empty type
                // gives 1 only when free), so both are resent with it.
                if ("isFree".equals(propertyChange.getPropertyName())) {
                    data.put("price", getFolioJsonValue(folio, "price", null));
                    data.put("entitlementType", getFolioJsonValue(folio, "entitlementType", null));

                }
            }

            // getFolioState returns null while an archive runs; org.json's put with null removes
            // the key, so no "state" is sent then.
            if (stateChanged)
                data.put("state", getFolioState(folio));

            // An empty change list leaves folio null. A batch in which every property was skipped
            // leaves data empty. In both cases no update is sent.
            if (folio != null && data.length() > 0)
                sendFolioUpdate(data, folio);
        }
        catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    protected void onFolioCurrentOperationsChanged(List<Operation<?>> operations) {
        // Only the first operation's owner is checked. The transaction list is then read again
        // from the folio's current-operations map, so it reflects the map after the add or remove.
        // An empty list sends nothing.
        if (operations.size() > 0) {
            OperationOwner owner = operations.get(0).getOwner();

            if (owner instanceof Folio) {
                Folio folio = (Folio)owner;

                JSONArray transactions = new JSONArray();
                for (String transactionId : folio.getCurrentOperations().keySet()) {
                    transactions.put(transactionId);
                }

                JSONObject data = new JSONObject();
                try {
                    data.put("currentTransactions", transactions);
                    sendFolioUpdate(data, folio);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        }
    }

    protected void addFolioSignals(Folio folio) {
        // A null folio is ignored, so callers need not check it first.
        if (folio != null) {
            folio.getChangedSignal().add(_folioChangedHandler);
            folio.getCurrentOperations().getAddSignal().add(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().add(_folioCurrentOperationsChanged);
        }
    }

    /**
     * Removal works by identity against the same shared handler instances that addFolioSignals
     * registered.
     */
    protected void removeFolioSignals(Folio folio) {
        if (folio != null) {
            folio.getChangedSignal().remove(_folioChangedHandler);
            folio.getCurrentOperations().getAddSignal().remove(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().remove(_folioCurrentOperationsChanged);
        }
    }

    protected abstract void sendFolioUpdate(JSONObject data, Folio folio) throws JSONException;

    /**
     * Every mapped property is read from the folio, because newValue is null. Properties whose
     * value is null are left out because put removes the key: a folio with no date gets no
     * "publicationDate".
     */
    protected JSONObject getFolioJson(Folio folio) throws JSONException {
        JSONObject folioJson = new JSONObject();

        folioJson.put("type", "Folio");

        for (Map.Entry<String, String> mapEntry : FOLIO_PROP_NAME_MAP.entrySet()) {
            Object value = getFolioJsonValue(folio, mapEntry.getKey(), null);
            folioJson.put(mapEntry.getValue(), value);
        }

        return folioJson;
    }

    protected String getFolioBroker(Folio folio) {
        return folio.isFree() ? "noChargeStore" : "appleStore";
    }

    /**
     * A running state-changing operation takes priority: BaseFolioDownload gives 201,
     * FolioPurchase gives 101, and FolioArchive gives null. Any other operation type leaves 0, and
     * the flags below then decide in order. For example, with no operation, not installed,
     * downloadable and purchasable, the result is 200.
     */
    protected Integer getFolioState(Folio folio) {
        Operation currentStateOperation = folio.getCurrentStateChangingOperation();
        Integer folioState = 0;

        if (currentStateOperation != null) {
            if (currentStateOperation instanceof BaseFolioDownload)
                folioState = 201;
            else if (currentStateOperation instanceof FolioPurchase)
                folioState = 101;
            else if (currentStateOperation instanceof FolioArchive)
                return null;
        }

        if (folioState == 0) {
            if (folio.isInstalled())
                folioState = 1000;
            else if (folio.canDownload())
                folioState = 200;
            else if (folio.canPurchase())
                folioState = 100;
            else
                folioState = 50;
        }

        return folioState;
    }

    /**
     * Matches known entitlement strings exactly, and any other non-empty string gives 0. A null or
     * empty type falls back to 1 for free folios and 0 otherwise.
     */
    protected int getFolioEntitlementType(Folio folio) {
        String entitlementType = folio.getEntitlementType();
        if (!Strings.isNullOrEmpty(entitlementType)) {
            if (entitlementType.equals("free")) {
                return 1;
            } else if (entitlementType.equals("receipt")) {
                return 2;
            } else if (entitlementType.equals("subscription")) {
                return 3;
            } else if (entitlementType.equals("integrator")) {
                return 4;
            } else if (entitlementType.equals("promotion")) {
                return 5;
            } else {
                return 0;
            }
        } else if (folio.isFree()) {
            return 1;
        } else {
            // Do we pass free broker in this case?
            return 0;
        }
    }

    protected String getFolioPrice(Folio folio) {
        // Free folios show the localized free-price string, and all others show the model's price
        // unchanged.
        return folio.isFree() ? MainApplication.getAppContext().getResources().getString(R.string.price_free) : folio.getPrice();
    }

    /**
     * For plain properties, a non-null value from a change wins and otherwise the folio is read.
     * hasSections, isFree, price, entitlementType, state, currentTransactions and
     * isThirdPartyEntitled always compute from the folio. Any name not listed returns null.
     */
    protected Object getFolioJsonValue(Folio folio, String propName, Object newValue) {

        Object result = null;

        if (propName.equals("id")) {
            result = (newValue == null) ? folio.getId() : newValue;
        } else if (propName.equals("downloadSize")) {
            result = (newValue == null) ? folio.getDownloadSize() : newValue;
        } else if (propName.equals("magazineTitle")) {
            result = (newValue == null) ? folio.getMagazineTitle() : newValue;
        } else if (propName.equals("canDownload")) {
            result = (newValue == null) ? folio.canDownload() : newValue;
        } else if (propName.equals("isViewable")) {
            result = (newValue == null) ? folio.isViewable() : newValue;
        } else if (propName.equals("canArchive")) {
            result = (newValue == null) ? folio.canArchive() : newValue;
        } else if (propName.equals("canUpdate")) {
            result = (newValue == null) ? folio.canUpdate() : newValue;
        } else if (propName.equals("canPurchase")) {
            result = (newValue == null) ? folio.canPurchase() : newValue;
        } else if (propName.equals("productId")) {
            result = (newValue == null) ? folio.getProductId() : newValue;
        } else if (propName.equals("folioNumber")) {
            result = (newValue == null) ? folio.getFolioNumber() : newValue;
        } else if (propName.equals("date")) {
            // Dates are sent as epoch milliseconds. The new value is used only if it is a Date,
            // otherwise the folio's date, or null when the folio has none.
            result = (newValue != null && newValue instanceof Date) ? Long.valueOf(((Date)newValue).getTime()) : (folio.getDate() != null ? Long.valueOf(folio.getDate().getTime()) : null);
        } else if (propName.equals("description")) {
            result = (newValue == null) ? folio.getDescription() : newValue;
        } else if (propName.equals("filter")) {
            result = (newValue == null) ? folio.getFilter() : newValue;
        } else if (propName.equals("targetDimensions")) {
            // Dimensions are sent in their toString form.
            result = (newValue == null) ? (folio.getTargetDimensions() == null ? null : folio.getTargetDimensions().toString()) : newValue;
        } else if (propName.equals("isCompatible")) {
            result = (newValue == null) ? folio.isCompatible() : newValue;
        } else if (propName.equals("hasSections")) {
            // Always false, whatever the folio holds.
            result = false;
        } else if (propName.equals("isFree")) {
            result = getFolioBroker(folio);
        } else if (propName.equals("price")) {
            result = getFolioPrice(folio);
        } else if (propName.equals("entitlementType")) {
            result = getFolioEntitlementType(folio);
        } else if (propName.equals("state")) {
            result = getFolioState(folio);
        } else if (propName.equals("currentTransactions")) {
            JSONArray transactions = new JSONArray();
            // The keys of the current-operations map are the transaction ids sent to JavaScript.
            for (String transactionId : folio.getCurrentOperations().keySet()) {
                transactions.put(transactionId);
            }
            result = transactions;
        } else if (propName.equals("isThirdPartyEntitled")) {
            // True only when the entitlement type is exactly "integrator". A null type gives
            // false.
            result = "integrator".equals(folio.getEntitlementType());
        } else if (propName.equals("storeDescription")) {
            result = (newValue == null) ? folio.getStoreDescription() : newValue;
        }
        return result;
    }

}
