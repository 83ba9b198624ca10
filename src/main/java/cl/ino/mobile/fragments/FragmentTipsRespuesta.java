/*
 * Shows one tip in detail by filling a header TextView and an answer TextView from the Pregunta
 * passed in the arguments under FRAGMENT_TIPS_KEY. The inflated view and a ViewHolder stored in
 * its tag are cached in rootView. Later onCreateView calls reuse that view and only refresh the
 * text.
 */
package cl.ino.mobile.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.Pregunta;

public class FragmentTipsRespuesta extends Fragment {

    private MainActivity mainActivity;
    private View rootView;
    private Pregunta pregunta;

    private TextView txtHeader;
    private TextView txtRespuesta;

    public final static String FRAGMENT_TIPS_KEY = "cl.ino.mobile.FRAGMENT_TIPS_KEY";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity=(MainActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainActivity.getSupportActionBar().setTitle("Tips");
        // The holder is stored as the root view's tag, so a reused rootView gets its TextViews
        // back without calling findViewById again.
        ViewHolder holder = null;
        //DECARACION DE LOS VIEWS
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_respuesta, container, false);

            holder = new ViewHolder();
            holder.header = (TextView) rootView.findViewById(R.id.txtHeaderTop);
            holder.respuesta = (TextView) rootView.findViewById(R.id.txtRespuesta);
            rootView.setTag(holder);
        }
        else {
            holder = (ViewHolder) rootView.getTag();
        }

        // The arguments must be non-null and hold a Pregunta under this key; otherwise a
        // NullPointerException is thrown here or on the next line.
        pregunta = (Pregunta)getArguments().getSerializable(FRAGMENT_TIPS_KEY);
        ((TextView)holder.header).setText(pregunta.getPregunta());
        ((TextView)holder.respuesta).setText(pregunta.getRespuesta());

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

    static class ViewHolder {
        TextView header;
        TextView respuesta;
    }
}
