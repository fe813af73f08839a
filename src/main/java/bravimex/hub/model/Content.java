/*
 * Model content that owns operations, can be persisted, and reports size and storage id.
 */
package bravimex.hub.model;

import bravimex.hub.library.operation.OperationOwner;
import bravimex.hub.persistence.Persistable;

public interface Content<T> extends OperationOwner, Persistable {
	long getDownloadSize();

	String getLocalStorageId();

}
