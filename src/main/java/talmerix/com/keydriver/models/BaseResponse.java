package talmerix.com.keydriver.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The backend's JSON envelope {status, message, data}: the transport answers 200 and the outcome
 * is in status.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseResponse<T> {
    /**
     * An int here, where ApiResponse keeps text; a missing status reads as 0.
     */
    private int status;
    private String message;
    /**
     * Protected so subclasses can declare setData with the concrete data type.
     */
    protected T data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
