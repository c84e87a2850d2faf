// Stand-in for the platform's domain model binder that a serializer writes objects with.
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {

    public DomainModelBinder(DomainModelType type) {
    }

    /** The stand-in's objects inherit nothing, so there is no inheritance flag to write. */
    public void setWriteInheritFlag(boolean writeInheritFlag) {
    }
}
