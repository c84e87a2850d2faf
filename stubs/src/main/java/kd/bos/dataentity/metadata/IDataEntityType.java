// Stand-in for the platform's entity type: a named type of data entities.
package kd.bos.dataentity.metadata;

public interface IDataEntityType extends IMetadata {
}
