// Stand-in for the platform's entity item: an element (entity or field) of an entity's design.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

public abstract class EntityItem<T> extends AbstractElement {

    protected EntityItem(String key) {
        super(key);
    }
}
