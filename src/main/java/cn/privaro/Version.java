/*
 * Holds the SDK version string that HttpUtil puts in the User-Agent header.
 */
package cn.privaro;

public class Version {
    public static final String VALUE = "0.1.0";
}
