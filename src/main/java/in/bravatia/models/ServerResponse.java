package in.bravatia.models;

/**
 * What a web task got back: the HTTP status and the body. The body starts empty, so a request that
 * failed before any answer reads as "".
 */
public class ServerResponse {

    public static final int OK = 200;

    private int responseCode;
    private String body = "";

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
