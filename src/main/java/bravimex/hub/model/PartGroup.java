package bravimex.hub.model;

import bravimex.hub.signal.collection.SignalingMap;

/**
 * Something that holds folio parts, keyed by part id: a Section holds its own parts, a Folio all
 * of its parts.
 */
public interface PartGroup<T> {
	SignalingMap<String, FolioPart<?>> getPartsMap();
}
