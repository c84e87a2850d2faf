// Stand-in for the platform's group property: the basedata field a tree list groups by.
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {

    private static final long serialVersionUID = 1L;

    /** The column type of the group key. */
    public int getDbType() {
        return java.sql.Types.BIGINT;
    }
}
