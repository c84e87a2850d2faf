// Stand-in for the platform's metadata base: anything with a name.
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
