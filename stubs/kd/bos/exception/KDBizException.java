/*
 * Stand-in of the host platform (not shipped with the plug-ins): a business error that fails the
 * whole operation.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
