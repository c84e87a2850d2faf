// Stand-in for the platform's entity design: the header or an entry, its table and its field items.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public abstract class Entity<T, I> extends EntityItem<T> {

    private final String tableName;
    private final List<I> items = new ArrayList<>();

    protected Entity(String key, String tableName) {
        super(key);
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public List<I> getItems() {
        return items;
    }
}
