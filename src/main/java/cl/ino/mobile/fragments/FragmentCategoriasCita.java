/*
 * Fetches the patient's appointment categories and shows them in a list. On each view creation it
 * reads the token and "ficha" from "inoPreferences", adds them to the shared request params and
 * sends a GET to the categories URL with the ficha appended. The reply's "object" array is built
 * into CategoriaCita items that fill both the list adapter and the categoriasCita array. Tapping a
 * row reads that array by position and opens fragment 217 with the row's unit id and appointment
 * code.
 */
package cl.ino.mobile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.CategoriaCitaAdapter;
import cl.ino.mobile.model.CategoriaCita;
import cl.ino.mobile.model.Default;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCategoriasCita extends Fragment {
    private MainActivity mainActivity;
    private View rootView;
    private SharedPreferences preferences;
    private String ls_token;
    /**
     * Null until a reply is parsed, then rebuilt from the categorias list so that index i matches
     * row i of the list.
     */
    private CategoriaCita[] categoriasCita = null;
    /**
     * Created with the fragment and reused by every onCreateView call.
     */
    private RequestParams params = new RequestParams();
    private ListView listaCategorias;
    private String ficha;
    private ArrayList<CategoriaCita> categorias;

    public FragmentCategoriasCita() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        listaCategorias = null;
        categorias = new ArrayList<>();
        categoriasCita = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout and list view are bound only on the first call; later calls reuse them and
        // just refresh listeners and data.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_categorias_cita, container, false);
            listaCategorias = (ListView) rootView.findViewById(R.id.listaCitas);
        }

        mainActivity.getSupportActionBar().setTitle("Citas");

        // Row positions index categoriasCita directly, which holds because the array and the
        // adapter are both filled from the same categorias list.
        listaCategorias.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putString("idUnidad", categoriasCita[position].getIdUnidad());
                bundle.putString("codigoCita", categoriasCita[position].getCodigoCita());
                mainActivity.openFragmentBundle(217, bundle);
            }
        });

        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        // Missing keys read as empty strings; the ficha becomes the last path segment of the
        // request URL.
        ls_token = preferences.getString("token", "");
        ficha = preferences.getString("ficha", "");

        params.put("app", "INOORTODONCIA");
        params.put("os", "ANDROID");
        params.put("version", "3.9.4");
        params.put("token", ls_token);

        // A request goes out on every onCreateView, so coming back to this screen reloads the
        // list.
        invocarWSCategoriasCita(params);

        return rootView;
    }

    public void invocarWSCategoriasCita(RequestParams params) {

        // Starts a fresh list so a reload does not append to earlier results.
        categorias = new ArrayList<>();

        AsyncHttpClient cliente = new AsyncHttpClient();
        // No retries and a 5000 ms timeout before onFailure runs.
        cliente.setMaxRetriesAndTimeout(0, 5000);
        cliente.setTimeout(5000);
        cliente.get(Default.URL_GET_CATEGORIAS_CITA + "/" + ficha, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                try {
                    String txtJson = null;
                    try {
                        txtJson = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    JSONObject serverResp = new JSONObject(txtJson);
                    JSONObject peticion = serverResp.getJSONObject("peticion");

                    if (peticion.getBoolean("exito") == true) {

                        // A null or absent "object" skips the list update but still plays the
                        // animation below.
                        if(serverResp.isNull("object") == false){
                            JSONArray categoriasArray = serverResp.getJSONArray("object");

                            categoriasCita = new CategoriaCita[categoriasArray.length()];

                            for (int i = 0; i < categoriasArray.length(); i++) {
                                // An entry that fails to build is skipped and the rest still load;
                                // e.g. with three entries and the second bad, the list holds two
                                // rows, and positions 0 and 1 map to the first and third entries.
                                try {
                                    CategoriaCita categoriaCita = CategoriaCita.build(categoriasArray.getJSONObject(i));
                                    categorias.add(categoriaCita);

                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }
                            // Replaced with exactly the built items, so its length and order match
                            // the adapter's rows.
                            categoriasCita = categorias.toArray(new CategoriaCita[0]);
                            listaCategorias.setAdapter(new CategoriaCitaAdapter(mainActivity, categorias));
                            listaCategorias.setAdapter(new CategoriaCitaAdapter(mainActivity, categorias));
                            listaCategorias.deferNotifyDataSetChanged();
                        }

                        // Scales the list from zero to full size around its centre over 300 ms,
                        // overshooting slightly before settling.
                        ScaleAnimation animacion = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        animacion.setDuration(300);
                        animacion.setInterpolator(new OvershootInterpolator());
                        animacion.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        listaCategorias.startAnimation(animacion);

                    } else {

                        // With exito false the server's own message is shown and the list keeps
                        // whatever it showed before.
                        Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Every status, including 404 and 500, shows the same message.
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

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
