/*
 * Stand-in of the host platform (not shipped with the plug-ins): how grave a validator's message is.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, FatalError
}
