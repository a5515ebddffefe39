package cn.privaro;

/**
 * One response of the BDP API, read by HttpUtil from the JSON body. A non-zero status means the
 * call failed and errstr says why.
 */
public class BDPResponse {
    private int status;
    private String errstr;
    private String request_id;
    /**
     * The call's result: a map, a list or a string.
     */
    private Object result;

    public int getStatus() {
        return status;
    }

    public String getErrstr() {
        return errstr;
    }

    /**
     * The underscore in the getter name keeps the bean property equal to the JSON key request_id.
     */
    public String getRequest_id() {
        return request_id;
    }

    public Object getResult() {
        return result;
    }
}
