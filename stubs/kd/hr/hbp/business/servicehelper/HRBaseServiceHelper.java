/*
 * Stand-in of the host platform (not shipped with the plug-ins): reads and writes the records of
 * one entity in the stand-in store (standin.Store).
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** Flat rows with the named fields; a reference field gives its id. */
    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        String[] names = fields.split(",");
        return Store.find(entityName, filters).stream().map(record -> {
            DynamicObject row = new DynamicObject();
            for (String name : names) {
                Object value = record.get(name.trim());
                row.set(name.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            return row;
        }).toArray(DynamicObject[]::new);
    }

    /** Whole records, headers and rows. */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Store.find(entityName, filters).stream().map(Store::copy).toArray(DynamicObject[]::new);
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.find(entityName, filters).isEmpty();
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject();
    }

    /** Inserts new records and replaces stored ones of the same id; new records and rows get ids. */
    public DynamicObject[] saveDynamicObjects(DynamicObject[] dataEntities) {
        Store.write(entityName, dataEntities);
        return dataEntities;
    }
}
