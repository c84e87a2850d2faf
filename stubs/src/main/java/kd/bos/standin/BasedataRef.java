// Stand-in internals: a basedata value kept by its key until it is first read.
package kd.bos.standin;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public final class BasedataRef implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entity;
    private final long id;

    public BasedataRef(String entity, long id) {
        this.entity = entity;
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public DynamicObject resolve() {
        return Store.loadSingle(id, entity);
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
