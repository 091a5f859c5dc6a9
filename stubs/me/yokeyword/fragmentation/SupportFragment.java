// Stand-in for the Fragmentation library (me.yokeyword.fragmentation): a fragment that can take the back key from SupportActivity.
package me.yokeyword.fragmentation;

import androidx.fragment.app.Fragment;

public class SupportFragment extends Fragment {

    /** Returns true when the fragment handled the back key. */
    public boolean onBackPressedSupport() {
        return false;
    }
}
