/*
 * Shows the map screen for the driver's current order. It reuses MapFragment but asks for cars
 * with the extra my parameter, and it handles the Back key by returning to the main fragment. The
 * parent's hook for hiding driver info is turned into a no-op.
 */
package talmerix.com.keydriver.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import talmerix.com.keydriver.MainActivity;
import talmerix.com.keydriver.R;
import talmerix.com.keydriver.network.CarsRequest;

import com.octo.android.robospice.persistence.DurationInMillis;

public class ActiveOrderFragment extends MapFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.current_order));
    }

    @Override
    protected void initUIComponents(View v) {
        // The parent setup runs first, and then the root view is made focusable and given focus; a
        // view without focus receives no key events.
        super.initUIComponents(v);
        // Слушаем клавиатуру
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener( new View.OnKeyListener() {

            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // This stays false for every key except a released Back, so other keys, and the
                // Back press itself, go on to default handling.
                boolean result = false;

                // Если нажата кнопка Назад
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    // То возвращаемся к главному фрагменту
                    MainActivity ma = (MainActivity) getActivity();
                    // The cast assumes the host activity is MainActivity.
                    ma.showMainFragment();
                    result = true;
                }
                return result;
            }
        } );
    }

    @Override
    protected void hideDriverInfo() {
        // not use
    }

    @Override
    protected void performRequest() {
        // Выполняем общий запрос, но с дополнительным параметром my
        CarsRequest request = new CarsRequest(token, "my");
        // Results go to the parent's CarListRequestListener, so only the request itself differs
        // from the general map.
        spiceManager.execute(request, null, DurationInMillis.ALWAYS_EXPIRED, new CarListRequestListener());
    }
}
