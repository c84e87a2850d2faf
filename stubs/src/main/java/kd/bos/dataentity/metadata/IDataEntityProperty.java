// Stand-in for the platform's entity property: a named value slot of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    IDataEntityType getParent();

    LocaleString getDisplayName();

    boolean isEnableNull();
}
