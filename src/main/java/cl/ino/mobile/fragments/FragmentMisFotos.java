/*
 * Shows a menu of four images, and each tap asks MainActivity to open another screen by passing
 * openFragment a fixed numeric code. The layout is inflated once and kept in rootView. Later
 * onCreateView calls reuse it, yet the title and the four listeners are set again on every call.
 */
package cl.ino.mobile.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;

public class FragmentMisFotos extends Fragment {

    private View rootView;

    private MainActivity mainActivity;
    private ImageView iv_mis_dientes, iv_radiografias, iv_documentos, iv_3dstl;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_menu_mis_fotos, container, false);
            // Assigned only on first inflation; later calls keep the activity taken then.
            mainActivity = (MainActivity) getActivity();

            iv_mis_dientes = (ImageView) rootView.findViewById(R.id.iv_mis_dientes);
            iv_radiografias = (ImageView) rootView.findViewById(R.id.iv_radiografias);
            iv_documentos = (ImageView) rootView.findViewById(R.id.iv_documentos);
            iv_3dstl = (ImageView) rootView.findViewById(R.id.iv_3dstl);
        }

        // Runs even when rootView is reused, so the title is set again each time this view is
        // created.
        mainActivity.getSupportActionBar().setTitle(R.string.titulo_mis_fotos);

        // Each image passes its own code; what the code opens is decided in
        // MainActivity.openFragment.
        iv_mis_dientes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openFragment(104);
            }
        });

        iv_radiografias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mainActivity.openFragment(211);
            }
        });

        iv_documentos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openFragment(212);
            }
        });

        iv_3dstl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openFragment(213);
            }
        });
        // The cached view is returned as is, and the listeners above replace any that were set on
        // an earlier call.
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
