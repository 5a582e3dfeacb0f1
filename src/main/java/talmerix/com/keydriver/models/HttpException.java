package talmerix.com.keydriver.models;

public class HttpException extends BaseHttpException<String> {
    @Override
    public void setData(String data) {
        // Stores the server's payload as a plain string.
        this.data = data;
    }
}
