/*
 * Stand-in of the host platform (not shipped with the plug-ins): the fields an operation asks to
 * load. The stand-in loads whole records, so the list is only collected.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
