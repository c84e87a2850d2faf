// Stand-in for the platform's metadata category: which kind of design metadata is read.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
