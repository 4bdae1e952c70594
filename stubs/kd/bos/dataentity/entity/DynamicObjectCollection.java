/*
 * Stand-in of the host platform (not shipped with the plug-ins): the rows of an entry property.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
