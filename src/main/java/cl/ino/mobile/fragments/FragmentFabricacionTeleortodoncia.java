/*
 * Shows a fixed teleorthodontics manufacturing layout with no further behaviour. On each view
 * creation it also reads the stored token and ficha into fields.
 */
package cl.ino.mobile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;

public class FragmentFabricacionTeleortodoncia extends Fragment {

     private SharedPreferences preferences;
    private View rootView;
    private String ls_token, ficha;
    private MainActivity mainActivity;


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing rootView here means every onCreateView inflates a new view instead of reusing
        // the last one.
        rootView=null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast assumes MainActivity hosts this fragment. onCreateView uses it to reach the
        // shared preferences.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_fabricacion_teleortodoncia,
                    container, false);
        }

        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        ls_token = preferences.getString("token", "");
        ficha = preferences.getString("ficha", "");

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

}
