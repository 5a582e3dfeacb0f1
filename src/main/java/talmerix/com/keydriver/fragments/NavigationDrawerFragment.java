/*
 * The host activity receives item taps by position through NavigationDrawerCallbacks. Subclasses
 * swap the item set by overriding getMenuItems. Hidden indices are recorded at any time but reach
 * the list only once the view and adapter exist. setUp connects the drawer layout and the action
 * bar's home button.
 */
package talmerix.com.keydriver.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import talmerix.com.keydriver.R;

/**
 * The client's drawer: new order, my orders, map, driver mode, cancel order. Hidden items leave
 * the list, so a tapped position is mapped back to the item's fixed index with getRealPosition.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Set in onAttach, so it is available before onCreate selects the first item.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private String[] items;
    /**
     * Fixed indices into items, not list positions; being a set, hiding the same index twice
     * changes nothing.
     */
    private final Set<Integer> hidden = new HashSet<>();
    private ArrayAdapter<String> adapter;

    /**
     * The string array of the items, in the order of the host's switch.
     */
    protected int getMenuItems() {
        return R.array.client_menu;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the callbacks fails here at attach time, with the
            // activity named in the message.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NavigationDrawerCallbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Read before the first selection and before any showItems, both of which rely on items
        // being set.
        items = getResources().getStringArray(getMenuItems());
        // The host shows its first screen through this.
        selectItem(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Backed by a new mutable list, so adapter.clear and add in showItems can change it.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        // Applies any hide or unhide calls made before the view existed.
        showItems();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the list position as it is; with items hidden, the host maps it with
                // getRealPosition.
                selectItem(position);
            }
        });
        return listView;
    }

    /**
     * Keeps the drawer and lets the action bar's home button open and close it.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Until this runs, selections and the home button leave the drawer alone, because
        // mDrawerLayout is null.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    public boolean isDrawerOpen() {
        // False before setUp has provided the drawer.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    private void selectItem(int position) {
        // Closes the drawer on every selection, including the first one from onCreate, provided
        // setUp has already run.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Claims the home button only once a drawer is set; otherwise it falls through to the
        // default handling.
        if (item.getItemId() == android.R.id.home && mDrawerLayout != null) {
            if (isDrawerOpen()) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            } else {
                mDrawerLayout.openDrawer(mFragmentContainerView);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void hideMenuItem(int i) {
        hidden.add(i);
        showItems();
    }

    public void unHideMenuItem(int i) {
        // Removing an index that is not hidden is a no-op, but the list is still rebuilt.
        hidden.remove(i);
        showItems();
    }

    /**
     * The fixed index of the item shown at a position of the list.
     */
    public int getRealPosition(int position) {
        // Counts visible items until the count reaches the position. With five items and {1}
        // hidden, position 1 skips index 1 and returns 2. A position past the last visible item
        // returns -1.
        int visible = -1;
        for (int i = 0; i < items.length; i++) {
            if (!hidden.contains(i) && ++visible == position) {
                return i;
            }
        }
        return -1;
    }

    private void showItems() {
        // Before onCreateView there is no list to fill; the hidden set is still kept and applied
        // later.
        if (adapter == null) {
            return;
        }
        adapter.clear();
        // Rebuilt in fixed order, so visible items keep their relative order.
        for (int i = 0; i < items.length; i++) {
            if (!hidden.contains(i)) {
                adapter.add(items[i]);
            }
        }
    }

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
