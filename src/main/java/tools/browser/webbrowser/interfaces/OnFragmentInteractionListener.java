package tools.browser.webbrowser.interfaces;

import android.os.Bundle;

/**
 * Fragments talk to their host through this: the Bundle holds "from", "action" and the action's
 * values.
 */
public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Bundle data);
}
