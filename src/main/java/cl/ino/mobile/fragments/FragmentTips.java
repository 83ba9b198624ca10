/*
 * Fetches a list of tips from the server and shows them in a ListView, opening a detail screen
 * when a row is tapped. onCreateView inflates the layout, wires the click handler and calls
 * cargarPreguntas. If the device is offline, cargarPreguntas shows an empty state and stops;
 * otherwise it installs an empty ListTipsAdapter and calls invocarWS. invocarWS runs an
 * asynchronous GET behind a progress dialog and fills that same adapter from the reply. The
 * adapter must exist before the request, because the callback writes into it.
 */
package cl.ino.mobile.fragments;

import android.app.ProgressDialog;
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
import cl.ino.mobile.adapter.ListTipsAdapter;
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

public class FragmentTips extends Fragment {

    private View rootView;
    private MainActivity mainActivity;
    private Bundle bundle;
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;

    /**
     * Bundle key for the tapped Pregunta. FragmentTipsRespuesta declares the same string and reads
     * its argument with it, so the two values must stay equal.
     */
    public final static String FRAGMENT_TIPS_KEY = "cl.ino.mobile.FRAGMENT_TIPS_KEY";

    private ListView listView;
    private ListTipsAdapter adapterPreguntas;
    private ProgressDialog prgDialog;

    private RelativeLayout rl_emptystate;
    private TextView tv_emptystate;
    private ImageView iv_emptystate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity=(MainActivity)getActivity();
        // Created once per fragment instance and shown and dismissed by every request.
        prgDialog = new ProgressDialog(mainActivity);
        prgDialog.setMessage("Cargando...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainActivity.getSupportActionBar().setTitle("Tips");
        // Inflated fresh on every call, so the views, the listener and the list contents are
        // rebuilt each time the view is created.
        rootView = inflater.inflate(R.layout.fragment_preguntas_frecuentes, container, false);

        //CARGO LOS DATOS GUARDADOS EN EL SHARED PREFERENCES
        preferences = mainActivity.getSharedPreferences("inoPreferences", mainActivity.MODE_PRIVATE);
        editor = preferences.edit();

        ////DECLARA LOS VIEWS
        listView = (ListView) rootView.findViewById(R.id.list);
        tv_emptystate = (TextView) rootView.findViewById(R.id.textViewEmptyState);
        rl_emptystate = (RelativeLayout) rootView.findViewById(R.id.rl_empty_state);
        iv_emptystate = (ImageView) rootView.findViewById(R.id.imageViewEmptyState);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                bundle = new Bundle();
                // position indexes the adapter's current items, which invocarWS appends in the
                // order the server returns them.
                Pregunta pregunta = (Pregunta) adapterPreguntas.getItem(position);
                bundle.putSerializable(FRAGMENT_TIPS_KEY, pregunta);
                // Hands the Pregunta to MainActivity together with the screen number 207.
                mainActivity.openFragmentBundle(207, bundle);
            }
        });

        cargarPreguntas();

        return rootView;
    }

    public void cargarPreguntas() {

        // When offline, the no-connection image and message are shown, the list is hidden and no
        // request is sent.
        if(!NetworkUtil.checkInternet(mainActivity)) {
            tv_emptystate.setVisibility(View.VISIBLE);
            iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
            iv_emptystate.setVisibility(View.VISIBLE);
            tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            rl_emptystate.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
            return;
        }

        listView.setVisibility(View.VISIBLE);
        rl_emptystate.setVisibility(View.INVISIBLE);

        // A fresh, empty adapter on each load means rows from an earlier load are not kept.
        // onSuccess appends into this instance.
        adapterPreguntas = new ListTipsAdapter(mainActivity, new ArrayList<Pregunta>());
        listView.setAdapter(adapterPreguntas);


        RequestParams params = new RequestParams();
        params.put("app", "INOORTODONCIA");
        params.put("os", "ANDROID");
        params.put("version","3.9.4");
        // The stored session token, or an empty string if none is stored.
        params.put("token", preferences.getString("token", ""));

        invocarWS(params);
    }

    public void invocarWS(RequestParams params) {

        prgDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        // No retries. setTimeout caps connection and socket waits at 5000 ms, so a slow server
        // ends in onFailure after about five seconds.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);


        client.get(Default.URL_TIPS, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Dismissed before parsing, so the dialog closes whatever the body contains.
                prgDialog.dismiss();
                String s = null;
                try {

                    try {
                        s = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // JSON Object
                    JSONObject obj = new JSONObject(s);
                    JSONObject peticion = obj.getJSONObject("peticion");
                    if(peticion.getBoolean("exito")) {
                        JSONArray jsonArray = obj.getJSONArray("object");
                        //CAPTURA LOS DATOS EN EL OBJETO JSON
                        editor.putString("tips", s);
                        int cant = jsonArray.length();
                        for (int i = 0; i < cant; i++) {
                            JSONObject row = jsonArray.getJSONObject(i);
                            Log.d("aers", row.toString());
                            // Each row becomes a Pregunta whose first argument is its array index,
                            // followed by its title and detail; for three rows the indexes are 0,
                            // 1 and 2.
                            adapterPreguntas.addItem(new Pregunta(i, row.getString("titulo"), row.getString("detalle")));
                        }
                        // The list is refreshed once after all rows are added rather than once per
                        // row.
                        adapterPreguntas.notifyDataSetChanged();

                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        // The code "ERR-001", compared ignoring case, makes MainActivity close the
                        // session after the message toast.
                        if(peticion.getString("codigo").equalsIgnoreCase("ERR-001")){
                            mainActivity.cerrarSesion();
                        }
                    }

                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                prgDialog.dismiss();
                // Puts the server-error text in the empty-state views; every status code then
                // leads to the same long toast.
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText("Ocurrió un problema en el servidor.");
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
