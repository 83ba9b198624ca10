/*
 * Loads the finished aligners for the ficha stored in shared preferences and shows them in a
 * ListView. Each onCreateView binds a new AlineadorTerminadoAdapter to the totalAlineadores list,
 * rereads token and ficha, and calls invocar, which clears that list and sends one GET request.
 * The success handler parses the JSON, appends the built Alineador items to the same list and
 * notifies the adapter. When the server reports failure, it shows the server text and calls
 * MainActivity.cerrarSesion. A single ProgressDialog, created in onCreate, is shown for the
 * request and dismissed on success, on a parse error, on an HTTP failure and in onDetach.
 */
package cl.ino.mobile.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.AlineadorTerminadoAdapter;
import cl.ino.mobile.model.Alineador;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.NetworkUtil;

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

public class FragmentAlineadoresTerminados extends Fragment{

    /**
     * Inflated layout, reused while the view exists; onDestroyView clears it so the next
     * onCreateView inflates afresh.
     */
    private View rootView;
    private String ficha;
    private MainActivity mainActivity;
    private ProgressDialog prgDialog;
    private ListView listaAlineadores;
    private AlineadorTerminadoAdapter alineadorTerminadoAdapter;
    private SharedPreferences preferences;
    private String ls_token;
    /**
     * Rebuilt on each successful response with one slot per JSON element; an element whose build
     * throws is logged and its slot stays null.
     */
    private Alineador[] alineadores = null;
    /**
     * Backing list handed to the adapter; invocar empties it, the success handler appends to it,
     * and the adapter is notified afterwards.
     */
    private ArrayList<Alineador> totalAlineadores = new ArrayList<>();

    public FragmentAlineadoresTerminados(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        mainActivity = (MainActivity)getActivity();
        // One dialog per fragment instance, reused by every invocar call.
        prgDialog = new ProgressDialog(mainActivity);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_alineadores_terminados,
                    container, false);
            listaAlineadores = rootView.findViewById(R.id.listaAlineadores);

        }
        // A new adapter is made on every view creation, but each one wraps the same
        // totalAlineadores field, so it sees whatever invocar puts there.
        alineadorTerminadoAdapter = new AlineadorTerminadoAdapter(mainActivity, totalAlineadores);
        listaAlineadores.setAdapter(alineadorTerminadoAdapter);

        // Token and ficha are reread on every view creation; both fall back to an empty string
        // when the key is absent.
        preferences = mainActivity.getSharedPreferences("inoPreferences",
                Context.MODE_PRIVATE);
        ls_token = preferences.getString("token", "");
        ficha = preferences.getString("ficha", "");

        // Every view creation triggers a fresh request.
        invocar();
        return rootView;
    }

    public void invocar(){

        // Without a connection the method returns before clearing the list or showing the dialog,
        // so the previous items remain on screen.
        if(!NetworkUtil.checkInternet(mainActivity)){
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }

        // Removing the list from itself empties it, the same as clear().
        totalAlineadores.removeAll(totalAlineadores);

        // For a GET request, AsyncHttpClient sends these params in the query string.
        RequestParams params = new RequestParams();
        params.put("app", "INOORTODONCIA");
        params.put("os", "ANDROID");
        params.put("version", "3.9.4");
        params.put("token", ls_token);

        prgDialog.setMessage("Espere un momento");
        prgDialog.show();

        // The ficha is appended directly to the base URL, e.g. ficha 123 gives the base followed
        // by 123; an empty ficha leaves the bare base URL.
        String stringUrl = Default.URL_GET_ALINEADORES_TERMINADOS+ficha;

        AsyncHttpClient client = new AsyncHttpClient();
        // Zero retries and a 10000 ms timeout give one attempt; a request still pending after 10
        // seconds ends in onFailure.
        client.setMaxRetriesAndTimeout(0, 10000);
        client.get(stringUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                JSONObject peticionJson;
                JSONObject rootGson; //objeto root
                try{
                    String str = null;
                    try {
                        str = new String(bytes, "UTF-8");
                    }catch(UnsupportedEncodingException ex){
                        ex.printStackTrace();
                    }
                    rootGson = new JSONObject(str);

                    // Expected body: a peticion object with a boolean exito, an object field
                    // holding an array or null, and a top-level message used on failure; a missing
                    // key throws JSONException into the outer catch.
                    peticionJson = rootGson.getJSONObject("peticion");
                    boolean flagExito = peticionJson.getBoolean("exito");

                    if(flagExito){
                        // The service may send "object" as null when there is no data
                        if(!rootGson.get("object").toString().equalsIgnoreCase("null")) {

                            // The get call in the check above throws when object is absent, ending
                            // in the outer catch; getJSONArray throws if object is not an array.
                            JSONArray jsonArray = rootGson.getJSONArray("object");
                            alineadores = new Alineador[jsonArray.length()];

                            for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                                try {
                                    Alineador alineador = Alineador.build(jsonArray.getJSONObject(i1));
                                    alineadores[i1] = alineador;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Appending after the clear in invocar leaves the list holding just
                            // this response, e.g. a 3-element array yields 3 entries.
                            totalAlineadores.addAll(Arrays.asList(alineadores));
                            alineadorTerminadoAdapter.notifyDataSetChanged();
                            prgDialog.dismiss();
                        } else {
                            prgDialog.dismiss();
                        }
                    } else {
                        // When exito is false, message is read from the root object, not from
                        // peticion, and the user is logged out through MainActivity.cerrarSesion.
                        Toast.makeText(mainActivity.getApplicationContext(),rootGson.getString("message"),Toast.LENGTH_LONG).show();
                        mainActivity.cerrarSesion();
                    }
                } catch (JSONException e1) {
                    prgDialog.dismiss();
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] error_data, Throwable error) {
                // The dialog is closed first; 404, 500 and every other status show the same text.
                prgDialog.dismiss();
                if (i == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (i == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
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
        // Keeps the dialog from staying on screen after the fragment leaves its activity.
        prgDialog.dismiss();
    }
}
