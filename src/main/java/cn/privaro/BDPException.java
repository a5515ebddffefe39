/*
 * Unchecked exception carrying only a message, used for API and JSON failures.
 */
package cn.privaro;

/**
 * 自定义异常
 */
public class BDPException extends RuntimeException {
    public BDPException(String message) {
        super(message);
    }
}
