/*
 * Application subclass that adds nothing to the platform's default Application behaviour.
 */
package talmerix.com.keydriver;

import android.app.Application;

public class MyApplication extends Application{

}
