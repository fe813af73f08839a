package bravimex.hub.library.preview;

import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.model.Folio;
import bravimex.hub.model.Orientation;

import com.google.common.base.Objects;

/**
 * Names one preview image: a folio's cover in one orientation, scaled to a width. A height of 0
 * means the height follows the image's own aspect ratio. Two descriptors are equal when folio id,
 * orientation and dimensions match.
 */
public class PreviewDescriptor {
	public final Folio folio;
	public final Orientation orientation;
	public final Dimension dimensions;

	public PreviewDescriptor(Folio folio, Orientation orientation, Dimension dimensions) {
		this.folio = folio;
		this.orientation = orientation;
		this.dimensions = dimensions;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PreviewDescriptor)) {
			return false;
		}
		PreviewDescriptor other = (PreviewDescriptor) o;
		return Objects.equal(folio.getId(), other.folio.getId()) && orientation == other.orientation
				&& Objects.equal(dimensions, other.dimensions);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(folio.getId(), orientation, dimensions);
	}

	@Override
	public String toString() {
		return folio.getId() + " " + orientation + " " + dimensions;
	}
}
