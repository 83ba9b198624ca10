/*
 * Loads the frequently asked questions from the server and lists them; tapping an item opens the
 * answer screen with that question. cargarPreguntas checks connectivity first and shows an
 * empty-state panel when offline. Otherwise it installs a new empty adapter and calls invocarWS,
 * whose callback fills that adapter from the response. The shared progress dialog is shown by
 * invocarWS and dismissed by both callbacks.
 */
package cl.ino.mobile.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.ListPreguntasAdapter;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.model.Pregunta;
import cl.ino.mobile.utils.NetworkUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPreguntasFrecuentes extends Fragment {

    /**
     * The same key string is read by FragmentPreguntasRespuesta, so the two must stay equal for
     * the answer screen to find the question.
     */
    public static final String FRAGMENT_PREGUNTAS_KEY = "cl.ino.mobile.FRAGMENT_PREGUNTAS_KEY";
    private MainActivity mainActivity;
    private View rootView;
    private ProgressDialog prgDialog;
    private ListView listView;
    private ListPreguntasAdapter adapterPreguntas;
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    private Bundle bundle;
    private TextView tv_emptystate;
    private RelativeLayout rl_emptystate;
    private ImageView iv_emptystate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        prgDialog = new ProgressDialog(mainActivity);
        // The message is set once here because every show() in this fragment uses the same text.
        prgDialog.setMessage("Cargando...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity.getSupportActionBar().setTitle("Preguntas Frecuentes");
        // Unlike the teleorthodontics screen, the view is inflated fresh on every onCreateView, so
        // every lookup and load below runs again.
        rootView = inflater.inflate(R.layout.fragment_preguntas_frecuentes, container, false);

        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        editor = preferences.edit();

        listView = (ListView) rootView.findViewById(R.id.list);
        tv_emptystate = (TextView) rootView.findViewById(R.id.textViewEmptyState);
        rl_emptystate = (RelativeLayout) rootView.findViewById(R.id.rl_empty_state);
        iv_emptystate = (ImageView) rootView.findViewById(R.id.imageViewEmptyState);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                bundle = new Bundle();
                // The clicked Pregunta is passed as a Serializable, and the activity opens its
                // screen number 205 with this bundle as arguments.
                bundle.putSerializable(FRAGMENT_PREGUNTAS_KEY, (Pregunta) adapterPreguntas.getItem(position));
                mainActivity.openFragmentBundle(205, bundle);
            }
        });

        cargarPreguntas();

        return rootView;
    }

    public void cargarPreguntas(){

        // Offline: the empty-state panel shows the no-connection image and text and hides the
        // list, and no request is sent.
        if(!NetworkUtil.checkInternet(mainActivity)){
            tv_emptystate.setVisibility(View.VISIBLE);
            iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
            iv_emptystate.setVisibility(View.VISIBLE);
            tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            rl_emptystate.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        }else{
            listView.setVisibility(View.VISIBLE);
            rl_emptystate.setVisibility(View.INVISIBLE);
            // A new empty adapter on each load keeps a repeated load from appending duplicates to
            // an older list.
            adapterPreguntas = new ListPreguntasAdapter(mainActivity, new ArrayList<Pregunta>());
            listView.setAdapter(adapterPreguntas);

                //Cargar las preguntas desde el WS
                RequestParams rp = new RequestParams();
                rp.put("app", "INOORTODONCIA");
                rp.put("os", "ANDROID");
                rp.put("version", "3.9.4");
                rp.put("token", preferences.getString("token", ""));

                // The request carries app, os, version and the stored token, which is an empty
                // string when none is saved.
                invocarWS(rp);
        }
    }

    /**
     * Sends the FAQ GET with no retries and a 5000 ms timeout and fills adapterPreguntas from the
     * "object" array. It depends on cargarPreguntas having installed that adapter first.
     */
    public void invocarWS(final RequestParams rp) {

        prgDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0,5000);
        client.setTimeout(5000);

        client.get(Default.URL_FAQ, rp,  new AsyncHttpResponseHandler() {
            // When the response returned by REST has Http response code '200'
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Hide Progress Dialog
                prgDialog.dismiss();
                // The body is decoded as UTF-8 and must hold a "peticion" object with an "exito"
                // flag.
                try {
                    String response = null;
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject jsonObjectPeticion = jsonObject.getJSONObject("peticion");

                    Boolean exito = jsonObjectPeticion.getBoolean("exito");
                    if(exito) {
                        // Parsing json object response
                        // response will be a json object
                        JSONArray preguntas = jsonObject.getJSONArray("object");
                        // Places the raw response text into the preferences editor under the key
                        // "preguntas".
                        editor.putString("preguntas",response);

                        int tamannoPreguntas = preguntas.length();
                        for (int i = 0; i < tamannoPreguntas; i++) {
                            JSONObject jsonObjectPregunta = preguntas.getJSONObject(i);
                            Log.d("aers",jsonObjectPregunta.toString());
                            // The id is the array index, so the first question gets 0; each entry
                            // must have "pregunta" and "respuesta" strings.
                            Pregunta pregunta = new Pregunta(i, jsonObjectPregunta.getString("pregunta"),
                                    jsonObjectPregunta.getString("respuesta"));
                            adapterPreguntas.addItem(pregunta);
                        }

                        // One refresh after the loop redraws the list once instead of once per
                        // question.
                        adapterPreguntas.notifyDataSetChanged();
                    } else{
                        // Here any unsuccessful flag, not only a specific code, shows the server
                        // message and ends the session.
                        Toast.makeText(mainActivity.getApplicationContext(),
                                jsonObjectPeticion.getString("mensaje"),
                                Toast.LENGTH_LONG).show();
                        mainActivity.cerrarSesion();
                    }

                } catch (JSONException e){
                    // A malformed response shows a toast with the exception text appended, and the
                    // list stays empty.
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Error al intentar autenticar." + e.toString(),
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
            // When the response returned by REST has Http response code other than '200'
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // All failure codes close the dialog and show the same message; the list keeps its
                // empty adapter.
                prgDialog.dismiss();
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
