package cl.ino.mobile.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base of FragmentResumen and FragmentPerfil, which hand it their root view once it is built.
 */
public abstract class AbstractFragment extends Fragment {

    private View rootView;

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }
}
