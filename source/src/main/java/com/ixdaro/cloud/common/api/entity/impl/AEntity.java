package com.ixdaro.cloud.common.api.entity.impl;

import com.ixdaro.cloud.common.api.entity.ICloudEntity;

/**
 * An abstract entity implementing {@link ICloudEntity} and delegating to an {@link #underlying underlying} entity.
 *
 * @param <E> the type of cloud physical entities
 */
public abstract class AEntity<E> implements ICloudEntity {

    /** The underlying entity */
    protected final E underlying;

    /**
     * The underlying entity is stored as given and exposed as is by getUnderlying.
     */
    protected AEntity(E underlying) {
        super();
        this.underlying = underlying;
    }

    public E getUnderlying() {
        return underlying;
    }

    @Override
    public String toString() {
        // Uses getName and getBucket from the implementation, so toString reflects whatever those
        // return at call time.
        final StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName());
        b.append(" [name=");
        b.append(this.getName());
        b.append(", bucket=");
        b.append(this.getBucket());
        b.append("]");
        return b.toString();
    }

}
