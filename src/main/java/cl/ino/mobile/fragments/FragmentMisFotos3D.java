/*
 * Shows a menu of five images, and each tap calls MainActivity.openFragment with a fixed numeric
 * code for that image. The layout and image views are created once and kept in rootView. The
 * action bar title and all five listeners are set again on every onCreateView call.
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

public class FragmentMisFotos3D extends Fragment {

    private View rootView;

    private MainActivity mainActivity;
    private ImageView iv_dientes3d, iv_rostro3d, iv_clon3d, iv_craneo3d, iv_planificacion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_menu_mis_fotos_3d, container, false);
            // Taken only when the layout is first inflated; later calls reuse it along with the
            // image views.
            mainActivity = (MainActivity) getActivity();

            iv_dientes3d = (ImageView) rootView.findViewById(R.id.iv_dientes_3d);
            iv_rostro3d = (ImageView) rootView.findViewById(R.id.iv_rostro_3d);
            iv_clon3d = (ImageView) rootView.findViewById(R.id.iv_clon_3d);
            iv_craneo3d = (ImageView) rootView.findViewById(R.id.iv_craneo_3d);
            iv_planificacion = (ImageView) rootView.findViewById(R.id.iv_planificacion);
        }

        // The title is a literal string here rather than a string resource. It is set on every
        // call, including when the cached view is reused.
        mainActivity.getSupportActionBar().setTitle("Mis 3D");

        // Each listener passes one code to openFragment; MainActivity decides which screen that
        // code opens.
        iv_dientes3d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openFragment(221);
            }
        });

        iv_rostro3d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mainActivity.openFragment(222);
            }
        });

        iv_clon3d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openFragment(223);
            }
        });

        iv_craneo3d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openFragment(224);
            }
        });

        iv_planificacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openFragment(226);
            }
        });
        // Returns the same cached view on every call after the first.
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
