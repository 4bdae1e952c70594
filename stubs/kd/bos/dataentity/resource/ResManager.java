/*
 * Stand-in of the host platform (not shipped with the plug-ins): gives the text as written, with
 * {0}, {1}, ... filled from the arguments.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
