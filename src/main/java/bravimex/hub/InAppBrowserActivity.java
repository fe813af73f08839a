/*
 * Hosts one retained InAppBrowserFragment in the browser fragment container and keeps it across
 * recreation. A fresh start adds a new fragment. A restore looks it up in the saved bundle under
 * "browser_fragment" and adds a new one only if none was stored. onSaveInstanceState writes the
 * current fragment back under that same key.
 */
package bravimex.hub;

import bravimex.hub.utils.DpsFragmentActivity;
import bravimex.hub.webview.InAppBrowserFragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

/**
 * Activity container for an in-app browser fragment
 */
public class InAppBrowserActivity extends DpsFragmentActivity
{
    private Fragment _fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);

        if (savedInstanceState == null)
        {
            addFragment();
        }
        else
        {
            // Returns null when the previous instance stored no fragment, which the check below
            // handles by adding a new one.
            _fragment = getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");
            if (_fragment == null)
            {
                addFragment();
            }
        }
    }

    private void addFragment()
    {
        // Add the fragment to the activity
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        _fragment = new InAppBrowserFragment(); // is a support library fragment
        _fragment.setRetainInstance(true);
        fragmentTransaction.add(R.id.browser_fragment_container, _fragment, "browser_fragment");
        fragmentTransaction.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (_fragment != null)
        {
            getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
        }
    }
}
