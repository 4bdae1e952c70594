/*
 * Part of the stand-in host (not shipped with the plug-ins): a validator's message on a bill.
 */
package standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.ErrorLevel;

public class Message {
    public final DynamicObject bill;
    public final ErrorLevel level;
    public final String text;

    public Message(DynamicObject bill, ErrorLevel level, String text) {
        this.bill = bill;
        this.level = level;
        this.text = text;
    }

    @Override
    public String toString() {
        return "bill " + bill.getPkValue() + " [" + level + "] " + text;
    }
}
