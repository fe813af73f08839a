/*
 * A singleton JavaScript bridge service, "folioDataService", that answers queries about the folio
 * currently held by the injected FolioViewModel. getInitJson reports article counts. call
 * dispatches on "method" to report the section total, the metadata of an article at an offset from
 * the focused one, or the current article and page position. Each reply goes through sendUpdate
 * nested under "update", with status 1 or 0 and the request's callbackId so JavaScript can match
 * it to its callback.
 */
package bravimex.hub.jsapi;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.LayoutType;
import bravimex.hub.folioview.controller.FolioViewUtils;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class FolioDataApi extends JsApiService {

    private FolioViewModel _folioViewModel;
    private FolioViewUtils _folioViewUtils;

    /**
     * JavaScript receives the ordinal as errorCode, so NO_VALID_DATA is 0 and
     * ARTICLE_NOT_DOWNLOADED is 1; reordering the constants changes the codes.
     */
    private enum FolioDataError {
        // The relativeIndex param is out of range
        NO_VALID_DATA("Relative index value is not in range"),

        // Requested Article Meta data is not loaded.
        ARTICLE_NOT_DOWNLOADED("Requested Article is not downloaded");

        String _errorMessage;

        FolioDataError(String errorMessage) {
            _errorMessage = errorMessage;
        }

        @Override
        public String toString() {
            return _errorMessage;
        }
    }

    @Inject
    FolioDataApi(FolioViewModel folioViewModel, FolioViewUtils folioViewUtils) {
        _folioViewModel = folioViewModel;
        _folioViewUtils = folioViewUtils;
    }

    @Override
    public String getName() {
        return "folioDataService";
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject initJson = null;

        try {
            initJson = new JSONObject();
            JSONObject data = new JSONObject();
            initJson.put("path", getName());

            // With no current folio, "update" is sent as an empty object.
            Folio currentFolio = _folioViewModel.getCurrentFolio();
            if (currentFolio != null) {
                data.put("totalArticlesInFolio", currentFolio.getArticles().size());
                // Both counts come from the whole article list, so the section total always equals
                // the folio total.
                data.put("totalArticlesInSection", currentFolio.getArticles().size());
            }
            initJson.put("update", data);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            initJson = null;
        }

        return initJson;
    }

    @Override
    protected void call(JsApiAction action) {
        String method;
        JSONObject data;

        try {
            method = action.data.getString("method");

            // optInt() returns 0 when callbackId is missing
            int callbackId = action.data.optInt("callbackId");
            Folio currentFolio = _folioViewModel.getCurrentFolio();

            // Without a current folio no reply is sent, so the JavaScript callback never fires.
            if (currentFolio != null) {
                //If method is invalid, or there is an unexpected error, no callback is sent
                if (method.equals("getTotalArticlesInSection")) {
                    data = new JSONObject();
                    data.put("totalArticlesInSection", currentFolio.getArticles().size());

                    sendSuccessUpdate(data, callbackId);
                } else if (method.equals("getArticleMetaData")) {
                    // A missing relativeIndex gives 0, which selects the focused article itself.
                    int relativeIndex = action.data.optInt("relativeIndex");

                    sendArticleMetadata(currentFolio, relativeIndex, callbackId);
                } else if (method.equals("getArticlePosition")) {
                    sendCurrentArticlePosition(currentFolio, callbackId);
                } else {
                    DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer: %s", method);
                }
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    private void sendCurrentArticlePosition(Folio currentFolio, int callbackId) throws JSONException {
        JSONObject data = new JSONObject();
        // The folio's scroll focus index is the position of the current article in the article
        // list.
        int currentIndexInFolio = currentFolio.getScrollPosition().getFocusIndex();
        Article currentArticle = currentFolio.getArticles().get(currentIndexInFolio);

        data.put("currentIndexInFolio", currentIndexInFolio);
        // Folio sections are not supported, so the index within the section is the same as currentIndexInFolio
        data.put("currentIndexInSection", currentIndexInFolio);
        // The page number is the focus index of the article's own scroll position.
        data.put("currentPageNumber", currentArticle.getScrollPosition().getFocusIndex());
        data.put("totalPageCount", _folioViewUtils.getCurrentArticleNumberOfPages(currentArticle));

        sendSuccessUpdate(data, callbackId);
    }

    private void sendArticleMetadata(Folio currentFolio, int relativeIndex, int callbackId) throws JSONException {
        // With focus 3 and relativeIndex 2, the target is 5, or 1 for right binding. With only 4
        // articles, 5 is out of range and gives NO_VALID_DATA.
        int currentIndexInSection = currentFolio.getScrollPosition().getFocusIndex();
        int relativeIndexValue;

        // In case of Right binding we need to invert the value of TOC relative index in order to compute the correct index
        if (currentFolio.isRightBinding())
            relativeIndexValue = (currentIndexInSection - relativeIndex);
        else
            relativeIndexValue = (currentIndexInSection + relativeIndex);

        if (relativeIndexValue < 0 || relativeIndexValue >= currentFolio.getArticles().size()) {
            // Call error callback when relativeIndexValue is not in range
            sendErrorUpdate(callbackId, FolioDataError.NO_VALID_DATA);
        } else {
            Article article = currentFolio.getArticles().get(relativeIndexValue);
            // Metadata fields are only filled once the article's manifest is loaded, so an
            // unloaded article gets ARTICLE_NOT_DOWNLOADED instead.
            if (article.isArticleManifestLoaded()) {
                // If the requested article is within the range and has its manifest loaded, call the success callback
                JSONObject data = new JSONObject();
                data.put("title", article.getTitle());
                data.put("description", article.getDescription());
                data.put("author", article.getAuthor());
                data.put("kicker", article.getKicker());
                data.put("articleTOCPreviewURL", article.getTocThumbnail());
                // True only when the article's layout policy is exactly HORIZONTAL.
                data.put("isHorizontalSwipeOnly", _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL);
                data.put("hasFreePreview", false);
                sendSuccessUpdate(data, callbackId);
            } else {
                // If the requested article is within the range and but doesn't have its manifest loaded yet, call the error callback
                sendErrorUpdate(callbackId, FolioDataError.ARTICLE_NOT_DOWNLOADED);
            }
        }
    }

    /**
     * Writes status and callbackId into the caller's data object itself before nesting it,
     * producing {"update": {..., "status": 1, "callbackId": n}}.
     */
    private void sendSuccessUpdate(JSONObject data, int callbackId) throws JSONException {

        JSONObject update = new JSONObject();
        data.put("status", 1);
        data.put("callbackId", callbackId);
        update.put("update", data);
        sendUpdate(update);
    }

    /**
     * Builds the same shape as a success reply, but with status 0 plus errorCode and errorMessage
     * taken from the enum.
     */
    private void sendErrorUpdate(int callbackId, FolioDataError folioDataError) throws JSONException {
        JSONObject data = new JSONObject();

        JSONObject update = new JSONObject();
        update.put("status", 0);
        update.put("callbackId", callbackId);
        update.put("errorCode", folioDataError.ordinal());
        update.put("errorMessage", folioDataError.toString());
        data.put("update", update);
        sendUpdate(data);
    }
}
