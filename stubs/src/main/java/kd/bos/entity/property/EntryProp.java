// Stand-in for the platform's entry property: the rows of an entry.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {

    private static final long serialVersionUID = 1L;
}
