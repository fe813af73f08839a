/*
 * Value object for one entitlement record. All four public fields take part in toString, hashCode
 * and equals, so two instances with equal fields, nulls included, compare equal and hash alike.
 * The fields are mutable, so changing one after an instance is used as a hash key changes its
 * hash.
 */
package bravimex.hub.entitlement;

import com.google.common.base.Objects;

public class Entitlement {
    public String productId = null;
    public String type = null;
    public String subscriberId = null;
    public String subscriberType = null;

    @Override
    public String toString() {
        return com.google.common.base.MoreObjects.toStringHelper(this)
            .add("productId", this.productId)
            .add("type", this.type)
            .add("subscriberId", this.subscriberId)
            .add("subscriberType", this.subscriberType)
            .toString();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.productId, this.type, this.subscriberId, this.subscriberType);
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        // The instanceof test returns false for null and for unrelated types without a cast error.
        if (object instanceof Entitlement) {
            Entitlement other = (Entitlement) object;
            result = Objects.equal(this.productId, other.productId)
                    && Objects.equal(this.type, other.type)
                    && Objects.equal(this.subscriberId, other.subscriberId)
                    && Objects.equal(this.subscriberType, other.subscriberType);
        }
        return result;
    }
}
