/*
 * Collects the arguments of a client event through chained setters and passes them to
 * LoggingService in a single call. send() uses the ten-argument logClientEvent, which folds the
 * article id, response sizes, reason and payload into the data string. send(String) skips those
 * fields and passes its data unchanged. Integrator id and response sizes have no setters, so they
 * always go as null.
 */
package bravimex.hub.logging;

import bravimex.hub.logging.LoggingService.ClientEvent;
import bravimex.hub.logging.LoggingService.ClientEventErrorType;
import bravimex.hub.logging.LoggingService.ClientEventPayload;
import bravimex.hub.logging.LoggingService.ClientEventUnderlyingReason;

public class LoggingServiceParameterBuilder {
	private LoggingService _service;
	private String _issueId;
	private ClientEvent _event;
	/**
	 * Defaults to an empty string, not null; getKeyValuePairsString skips only null values, so an
	 * unset code still appears as "externalErrorCode=" in the description.
	 */
	private String _externalErrorCode = "";
	private ClientEventErrorType _errorType;
	private String _integratorId = null;
	private String _articleId = null;
	private String _responseSizeExpected = null;
	private String _responseSizeActual = null;
	private ClientEventUnderlyingReason _reason;
	private ClientEventPayload _payload;

	public LoggingServiceParameterBuilder(LoggingService service)
	{
		this._service = service;
	}

	public LoggingServiceParameterBuilder setIssueId(String _issueId) {
		this._issueId = _issueId;
		return this;
	}

	public LoggingServiceParameterBuilder setClientEvent(ClientEvent _event) {
		this._event = _event;
		return this;
	}

	public LoggingServiceParameterBuilder setExternalErrorCode(String _externalErrorCode) {
		this._externalErrorCode = _externalErrorCode;
		return this;
	}

	public LoggingServiceParameterBuilder setClientEventErrorType(
		ClientEventErrorType errorType) {
		this._errorType = errorType;
		return this;
	}

	public LoggingServiceParameterBuilder setArticleId(String articleId) {
		this._articleId = articleId;
		return this;
	}

	public LoggingServiceParameterBuilder setClientEventUnderlyingReason(ClientEventUnderlyingReason _reason) {
		this._reason = _reason;
		return this;
	}

	public LoggingServiceParameterBuilder setPayload(ClientEventPayload _payload) {
		this._payload = _payload;
		return this;
	}

	public void send()
	{
		_service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, _integratorId, _articleId, _responseSizeExpected, _responseSizeActual, _reason,_payload);
	}

	/**
	 * The article id, reason and payload set on this builder are not sent by this overload.
	 */
	public void send(String data)
	{
		_service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, data);
	}
}
