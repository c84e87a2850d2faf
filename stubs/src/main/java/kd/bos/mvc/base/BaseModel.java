// Stand-in for the platform's form model: the page's data entity, entry rows and value change events.
package kd.bos.mvc.base;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.BasedataRef;

public class BaseModel extends AbstractFormDataModel {

    private final FormView view;
    private MainEntityType type;
    private DynamicObject dataEntity;
    private int initLevel;
    private boolean changed;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public BaseModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
    }

    public void createNewData() {
        dataEntity = new DynamicObject(type);
        changed = false;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        changed = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry argument is ignored in this stub, so the whole entity comes back with its
     * entry rows every time; on the platform the flag says whether entry data is wanted.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The entry a field lies in, or null for a header field. */
    public String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity != type && entity.getProperty(key) != null) {
                return entity.getName();
            }
        }
        return null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        return entry == null ? type.getProperty(key) : type.getEntryType(entry).getProperty(key);
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, getEntryCurrentRowIndex(entryOf(key)));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, getEntryCurrentRowIndex(entryOf(key)));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        DynamicProperty property = (DynamicProperty) getProperty(key);
        if (target == null || property == null) {
            throw new IllegalArgumentException("No field " + key + " at row " + row + " of " + type.getName());
        }
        Object newValue = property.convert(value);
        if (newValue instanceof BasedataRef) {
            newValue = ((BasedataRef) newValue).resolve();
        }
        Object oldValue = target.get(key);
        // An empty text set to null (or back) is kept but is no change.
        if (oldValue == null && "".equals(newValue) || "".equals(oldValue) && newValue == null) {
            target.set(key, newValue);
            return;
        }
        if (same(oldValue, newValue)) {
            return;
        }
        target.set(key, newValue);
        changed = true;
        if (initLevel == 0) {
            PropertyChangedArgs args = new PropertyChangedArgs(property,
                    new ChangeData[]{new ChangeData(target, entryOf(key) == null ? 0 : row, oldValue, target.get(key))});
            view.fire(p -> p.beforePropertyChanged(args));
            view.fire(p -> p.propertyChanged(args));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof LocaleString || b instanceof LocaleString) {
            return Objects.equals(String.valueOf(a), String.valueOf(b));
        }
        return Objects.equals(a, b);
    }

    public void setItemValueByNumber(String key, String number, int row) {
        setValue(key, view.findByNumber(key, row, number), row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return entryKey == null ? 0 : currentRows.getOrDefault(entryKey, 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    public int insertEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).add(row, newRow(entryKey));
        renumber(entryKey);
        fireAddRows(entryKey, new int[]{row});
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = getEntryRowCount(entryKey);
            getEntryEntity(entryKey).add(newRow(entryKey));
        }
        renumber(entryKey);
        fireAddRows(entryKey, rows);
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = new int[setter.getRows().size()];
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = newRow(entryKey);
            Object[] values = setter.getRows().get(i);
            for (int f = 0; f < setter.getFields().size(); f++) {
                row.set(setter.getFields().get(f), values[f]);
            }
            rows[i] = getEntryRowCount(entryKey);
            getEntryEntity(entryKey).add(row);
        }
        renumber(entryKey);
        fireAddRows(entryKey, rows);
        return rows;
    }

    private DynamicObject newRow(String entryKey) {
        DynamicObject row = new DynamicObject(type.getEntryType(entryKey));
        row.setParent(dataEntity);
        changed = true;
        return row;
    }

    private void renumber(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    private void fireAddRows(String entryKey, int[] rows) {
        RowDataEntity[] added = new RowDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            added[i] = new RowDataEntity(rows[i], getEntryRowEntity(entryKey, rows[i]));
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) type.getProperty(entryKey), added);
        view.fire(p -> p.afterAddRow(args));
    }

    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        EntryProp entry = (EntryProp) type.getProperty(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entry, rows);
        view.fire(p -> p.beforeDeleteRow(before));
        if (before.isCancel()) {
            return;
        }
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            getEntryEntity(entryKey).remove(sorted[i]);
        }
        renumber(entryKey);
        changed = true;
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entry, rows);
        view.fire(p -> p.afterDeleteRow(after));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }

    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }
}
