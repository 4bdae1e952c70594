/*
 * Stand-in of the host platform (not shipped with the plug-ins).
 */
package kd.hr.hbp.common.util;

public class HRObjectUtils {
    public static boolean isEmpty(Object value) {
        return value == null;
    }
}
