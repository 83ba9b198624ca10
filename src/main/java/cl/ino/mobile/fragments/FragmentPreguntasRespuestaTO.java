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

/**
 * Same screen as FragmentPreguntasRespuesta, but it detaches its reused root view when the view is
 * destroyed.
 */
public class FragmentPreguntasRespuestaTO extends Fragment {

    public static final String FRAGMENT_PREGUNTAS_KEY = "cl.ino.mobile.FRAGMENT_PREGUNTAS_KEY";
    private View rootView;
    private TextView txtHeader;
    private TextView txtRespuesta;
    private Pregunta pregunta;
    private MainActivity mainActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity.getSupportActionBar().setTitle("Respuestas");
        ViewHolder holder;
        // The root view is inflated once, and later calls take the holder from its tag.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_respuesta, container, false);
            holder = new ViewHolder();
            holder.header =  (TextView) rootView.findViewById(R.id.txtHeaderTop);
            holder.respuesta =  (TextView) rootView.findViewById(R.id.txtRespuesta);
            rootView.setTag(holder);
        } else {
            holder = (ViewHolder) rootView.getTag();
        }

        // Arguments with a Pregunta under FRAGMENT_PREGUNTAS_KEY are required; without them the
        // calls below throw NullPointerException.
        Bundle args = getArguments();
        pregunta = (Pregunta) args.getSerializable(FRAGMENT_PREGUNTAS_KEY);
        holder.header.setText(pregunta.getPregunta()); /*ESTE envia la pregunta al header del TextView*/
        holder.respuesta.setText(pregunta.getRespuesta()); /*ESTE envia la respuesta a REspuesta del TextView*/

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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The same rootView is returned again from onCreateView. A view that still has a parent
        // cannot be added to a new container, so it is removed from the old one here.
        // Only this view is removed; other children of that parent stay.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
    }

    static class ViewHolder {
        TextView header;
        TextView respuesta;
    }
}
