/*
 * Response wrapper whose data payload is a plain string, assigned directly by setData.
 */
package talmerix.com.keydriver.models;

public class Response extends BaseResponse<String> {
    @Override
    public void setData(String data) {
        this.data = data;
    }
}
