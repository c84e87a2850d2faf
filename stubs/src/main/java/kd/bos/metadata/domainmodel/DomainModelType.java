// Stand-in for the platform's domain model type: a kind of form model (the stand-in has one kind).
package kd.bos.metadata.domainmodel;

public class DomainModelType {

    public static DomainModelType getDomainModelType(String name, boolean reload) {
        return new DomainModelType();
    }
}
