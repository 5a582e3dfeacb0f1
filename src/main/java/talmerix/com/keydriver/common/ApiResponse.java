package talmerix.com.keydriver.common;

import talmerix.com.keydriver.models.Extra;

/**
 * The backend's envelope as Gson reads it for ApiInterface; the status stays text.
 */
public class ApiResponse<T> {
    /**
     * Text here, where BaseResponse reads status as an int, so it is compared as a string.
     */
    private String status;
    private String message;
    private T data;
    private Extra extra;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public Extra getExtra() {
        return extra;
    }
}
