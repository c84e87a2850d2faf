// Stand-in for the platform's metadata reader: a form's design (entities, fields, tables, columns) from its JSON metadata.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.standin.MetaFiles;

public class MetadataDao {

    /** The id of a form's metadata; the stand-in keeps one metadata file per number, so the id is the number. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return MetaFiles.get(number) == null ? null : number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata(id);
    }
}
