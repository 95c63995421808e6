/*
 * Single-method contract taking two strings and returning a Boolean.
 */
package api;

public interface ApiParser {
    Boolean parse(String deviceid, String regid);
}
