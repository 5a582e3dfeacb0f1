/*
 * Holds a single driver_time value read from JSON, skipping any other properties in the payload.
 */
package talmerix.com.keydriver.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Extra {
    private long driver_time;

    public long getDriver_time() {
        return driver_time;
    }

    public void setDriver_time(int driver_time) {
        this.driver_time = driver_time;
    }
}
