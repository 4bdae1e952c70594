/*
 * Stand-in of the host platform (not shipped with the plug-ins): the bills an operation hook gets.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class DataEntitiesArgs {
    private final DynamicObject[] dataEntities;

    public DataEntitiesArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
