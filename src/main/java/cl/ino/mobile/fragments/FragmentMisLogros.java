/*
 * Lists the user's achievements for one year picked from a spinner. The data is fetched from a web
 * service using the token and ficha read from the app's private preferences. Loading goes in two
 * steps: cargarAños fills the spinner from one request, and each year the spinner selects runs
 * cargarMisLogros, which clears totalLogros and fetches that year's items through invocarWSLogros.
 * A swipe-down refresh repeats only the second step. Views in holder form an empty state (text,
 * image, progress bar) that each step switches between loading, offline, empty and error from its
 * asynchronous callbacks.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.MisLogrosAdapter;
import cl.ino.mobile.model.MiLogro;
import cl.ino.mobile.utils.NetworkUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMisLogros extends Fragment implements Spinner.OnItemSelectedListener {


    private MainActivity mainActivity;

    private View rootView;
    /**
     * Filled once on first inflation; every later method reads its views through it, so all of
     * them need onCreateView to have run first.
     */
    private FragmentMisCanjes.ViewHolder holder = new FragmentMisCanjes.ViewHolder() ;

    /**
     * ficha and ls_token are read from preferences on each onCreateView, with an empty default,
     * and are sent in both requests.
     */
    private String ficha;
    private String ls_token;
    private SharedPreferences preferences;

    /**
     * Backing list of spinnerAdapter. cargarAños replaces it with a new empty list each time and
     * invocarWSAños fills it, so its indexes match the spinner positions that onItemSelected
     * receives.
     */
    private List<String> anios;
    /**
     * Year sent as the last path segment of the achievements request; set from anios in
     * invocarWSAños and onItemSelected.
     */
    private String añoSeleccionado;

    private ArrayAdapter spinnerAdapter;

    static class ViewHolder {

        ListView misLogrosList;
        TextView textAño;
        Spinner añosSpinner;
        SwipeRefreshLayout mSwipeRefreshLayout;
        TextView tv_emptystate ;
        RelativeLayout rl_emptystate ;
        ProgressBar pb_cargando ;
        ImageView iv_emptystate ;

    }

     /**
      * logros holds only the items of the latest response and is rebuilt for each response.
      * totalLogros is the list given to the adapter; cargarMisLogros clears it before each request
      * and each response then appends logros to it.
      */
     private MiLogro[] logros = null;
     private ArrayList<MiLogro> totalLogros = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateView reads preferences and checks the network through mainActivity, so it is set
        // here, before the view is created.
        mainActivity = (MainActivity) getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_mis_logros, container, false);

            holder.misLogrosList = (ListView) rootView.findViewById(R.id.listmislogros);
            holder.añosSpinner = (Spinner) rootView.findViewById(R.id.spinneranioslogros);
            holder.tv_emptystate = (TextView) rootView.findViewById(R.id.textViewEmptyState);
            holder.rl_emptystate=(RelativeLayout) rootView.findViewById(R.id.rl_empty_state) ;
            holder.pb_cargando=(ProgressBar) rootView.findViewById(R.id.progressBarCargando) ;
            holder.iv_emptystate = (ImageView) rootView.findViewById(R.id.imageViewEmptyState);
            // The ListView shows rl_emptystate by itself whenever its adapter has no rows, so the
            // loading, offline and error texts below appear in that layout.
            holder.misLogrosList.setEmptyView(holder.rl_emptystate) ;
            holder.textAño = (TextView) rootView.findViewById(R.id.textViewAño);
            holder.mSwipeRefreshLayout= (SwipeRefreshLayout) rootView.findViewById(R.id.mislogros_swipe_refresh_layout) ;

        }

        // Runs on every onCreateView, so a token or ficha changed since the last view creation is
        // used by the requests that follow.
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        ficha = preferences.getString("ficha", "");
        ls_token = preferences.getString("token", "");

        // Starts in the loading state: text and progress bar visible, image hidden until an
        // offline or empty result sets one.
        holder.tv_emptystate.setVisibility(View.VISIBLE);
        holder.iv_emptystate.setVisibility(View.INVISIBLE);
        holder.pb_cargando.setVisibility(View.VISIBLE);
        holder.tv_emptystate.setText("Cargando información...");


        // Each view creation reloads the year list from scratch, and the achievements are then
        // loaded once a year is selected.
        cargarAños() ;

        // Pulling down reloads only the achievements for añoSeleccionado; the year list is not
        // fetched again.
        holder.mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                cargarMisLogros();
            }
        });
        return rootView;
    }

    /**
     * Without a connection it shows the offline image and message when the list is empty, or
     * NetworkUtil's dialog when rows are already shown, then stops. With a connection it binds a
     * new, empty anios list to a new adapter before the request, so invocarWSAños can add years to
     * that list and notify the adapter.
     */
    public void cargarAños(){
        if (!NetworkUtil.checkInternet(mainActivity)) {
            holder.pb_cargando.setVisibility(View.INVISIBLE);
            holder.mSwipeRefreshLayout.setRefreshing(false);
            if (holder.misLogrosList.getCount() == 0) {
                holder.tv_emptystate.setVisibility(View.VISIBLE);
                holder.iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                holder.iv_emptystate.setVisibility(View.VISIBLE);
                holder.tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            } else {
                NetworkUtil.mostrarDialog(mainActivity);
            }
            return;
        }

        anios= new ArrayList<>() ;
        spinnerAdapter= new ArrayAdapter(mainActivity.getApplicationContext(),R.layout.item_spinner,anios);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.añosSpinner.setAdapter( spinnerAdapter );
        holder.añosSpinner.setOnItemSelectedListener(this);
        invocarWSAños();

    }

    /**
     * Hides the whole empty state first, so a refresh shows only the swipe indicator. The offline
     * branch matches cargarAños but must also re-show rl_emptystate, because it was just hidden.
     */
    public void cargarMisLogros(){
        holder.iv_emptystate.setVisibility(View.INVISIBLE);
        holder.tv_emptystate.setText("Cargando información...");
        holder.rl_emptystate.setVisibility(View.INVISIBLE);
        holder.pb_cargando.setVisibility(View.INVISIBLE);
        holder.tv_emptystate.setVisibility(View.INVISIBLE);

        if (!NetworkUtil.checkInternet(mainActivity)) {
            holder.pb_cargando.setVisibility(View.INVISIBLE);
            holder.mSwipeRefreshLayout.setRefreshing(false);
            if (holder.misLogrosList.getCount() == 0) {
                holder.rl_emptystate.setVisibility(View.VISIBLE);
                holder.tv_emptystate.setVisibility(View.VISIBLE);
                holder.iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                holder.iv_emptystate.setVisibility(View.VISIBLE);
                holder.tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            } else {
                NetworkUtil.mostrarDialog(mainActivity);
            }
            return;
        }

        // Cleared before the request so the previous year's rows are not kept when the response
        // appends the new ones.
        totalLogros.clear();
        invocarWSLogros() ;

    }


    /**
     * Requests the achievements of añoSeleccionado, with the token, ficha and year appended as
     * path segments. Status success with code OK-001 and non-null data fills the list. Success
     * with another code puts the server message in the empty-state text. Any other status shows
     * the message in a toast and, for code ERR-001, also calls mainActivity.cerrarSesion. A reply
     * missing the expected JSON fields shows a generic server-problem toast.
     */
    public void invocarWSLogros() {


        AsyncHttpClient client = new AsyncHttpClient();

        // Zero retries and a 5000 ms timeout, so a slow or failed request goes straight to
        // onFailure instead of being repeated.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        client.get("https://api.example/coins/backend/api.php/getMisLogros/"+ls_token+"/"+ficha+"/"+añoSeleccionado, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                JSONObject objecResponse = null;
                String response = null;
                try {
                    try {
                        // UTF-8 is a charset every Java platform must support, so this catch is
                        // not expected to run.
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    objecResponse = new JSONObject(response);
                    // getString throws JSONException when status, code or message is absent; the
                    // outer catch then shows the generic server-problem toast.
                    String status = objecResponse.getString("status");
                    String code = objecResponse.getString("code");
                    String mensaje = objecResponse.getString("message");

                    // Verifica la solicitud.
                    if ("success".equalsIgnoreCase(status)) {

                        // Logica en caso de no haber error.
                        if ("OK-001".equalsIgnoreCase(code)) {
                            // With null data nothing is parsed and the adapter stays as it was,
                            // but the animation below still runs and stops the refresh indicator.
                            if (!objecResponse.isNull("data")) {
                                // Recupera los logros
                                JSONArray logrosObject = objecResponse.getJSONArray("data");
                                // Sized to the data array. An entry that throws JSONException
                                // leaves its slot null and the loop moves on to the next entry.
                                logros=new MiLogro[logrosObject.length()];
                                for (int i = 0; i < logrosObject.length(); i++) {
                                    try {
                                        JSONObject logroObject = (JSONObject) logrosObject.getJSONObject(i);
                                        // Construye el logro con los datos generales.
                                        MiLogro logro = MiLogro.build(logroObject);
                                        logros[i]=logro;

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                    totalLogros.addAll(Arrays.asList(logros));

                                    // A new adapter is set on each successful response. It is
                                    // built over totalLogros, which now holds only this year's
                                    // items because cargarMisLogros cleared it first.
                                    holder.misLogrosList.setAdapter(new MisLogrosAdapter(mainActivity,totalLogros));
                                    holder.misLogrosList.deferNotifyDataSetChanged();

                                // No items: the ListView already shows rl_emptystate for the empty
                                // adapter, so only its text, image and progress bar are switched
                                // to the no-data state.
                                if(!(logros.length>0)){
                                    holder.tv_emptystate.setVisibility(View.VISIBLE);
                                    holder.iv_emptystate.setVisibility(View.VISIBLE);
                                    holder.pb_cargando.setVisibility(View.INVISIBLE);
                                    holder.tv_emptystate.setText("No hay información para mostrar");
                                }

                            }
                        } else {
                            // Logica en caso de haber error.
                            holder.tv_emptystate.setText(mensaje);
                        }

                        // Scales the list from zero to full size around its centre in 300 ms and
                        // overshoots slightly before settling. It runs for every success status,
                        // including null data and codes other than OK-001.
                        ScaleAnimation a = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                        a.setDuration(300);
                        // set the interpolator
                        a.setInterpolator(new OvershootInterpolator());

                        a.setAnimationListener(new Animation.AnimationListener() {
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
                        // Anima el listado de logros una vez actualizada la informacion.
                        holder.misLogrosList.startAnimation(a);

                        // Desactiva el layout de refresco de Swipe Down - Top
                        holder.mSwipeRefreshLayout.setRefreshing(false);


                    } else {
                        // Status other than success: the refresh indicator is stopped and the
                        // server's message is shown instead of updating the list.
                        holder.mSwipeRefreshLayout.setRefreshing(false);
                        // Error al invocar el webservice. Muestra en un Toast un mensaje referente al fallo.
                        Toast.makeText(mainActivity.getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
                        // Only code ERR-001 calls mainActivity.cerrarSesion; any other code just
                        // shows the toast.
                        if(code.equalsIgnoreCase("ERR-001")){
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un problema en el servidor.",Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            // Reached on connection errors, timeouts and non-2xx HTTP replies. It puts the empty
            // state into its error form and stops the refresh indicator; all three status branches
            // show the same toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                holder.tv_emptystate.setVisibility(View.VISIBLE);
                holder.iv_emptystate.setVisibility(View.VISIBLE);
                holder.pb_cargando.setVisibility(View.INVISIBLE);
                holder.tv_emptystate.setText("Ocurrió un problema en el servidor.");
                holder.rl_emptystate.setVisibility(View.VISIBLE);
                holder.mSwipeRefreshLayout.setRefreshing(false);

                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(),"Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Fetches the year list for the token and ficha, appends each entry of data to anios as a
     * string, then notifies spinnerAdapter. With at least one year it selects index 0 and sets
     * añoSeleccionado, and the spinner reports that selection through onItemSelected. With none it
     * shows a toast, and the list stays in its loading state. Success with another code hides the
     * spinner and its label and shows the no-achievements state. Any other status shows the
     * message and calls mainActivity.cerrarSesion, whatever the code.
     */
    public void invocarWSAños(){
        AsyncHttpClient client = new AsyncHttpClient();

        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);

        client.get("https://api.example/coins/backend/api.php/getAniosMisLogros/"+ls_token+"/"+ficha, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                JSONObject objecResponse = null;
                String response = null;
                try {
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    objecResponse = new JSONObject(response);
                    String status = objecResponse.getString("status");
                    String code = objecResponse.getString("code");
                    String mensaje = objecResponse.getString("message");
                    if ("success".equalsIgnoreCase(status)) {
                        if ("OK-001".equalsIgnoreCase(code)) {

                                // getJSONArray throws JSONException when data is missing or not an
                                // array, and the catch below then toasts the exception's message.
                                JSONArray auxiliar = objecResponse.getJSONArray("data");
                                int longitud = auxiliar.length();
                                for (int i = 0; i < longitud; i++) {
                                    anios.add(auxiliar.getString(i));
                                }
                                // Needed because the years are added to the adapter's backing list
                                // directly rather than through the adapter.
                                spinnerAdapter.notifyDataSetChanged();
                                if (anios.size() == 0) {
                                    Toast.makeText(mainActivity.getApplicationContext(), "Sin unidades", Toast.LENGTH_LONG).show();
                                } else {
                                    añoSeleccionado = anios.get(0);
                                    holder.añosSpinner.setSelection(0);
                                }

                        } else {
                            holder.tv_emptystate.setVisibility(View.VISIBLE);
                            holder.iv_emptystate.setVisibility(View.VISIBLE);
                            holder.pb_cargando.setVisibility(View.INVISIBLE);
                            holder.tv_emptystate.setText("No hay logros para mostrar");
                            holder.añosSpinner.setVisibility(View.GONE);
                            holder.textAño.setVisibility(View.GONE);
                        }
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
                        mainActivity.cerrarSesion();
                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            // Hides only the progress bar and replaces the loading text. Unlike the achievements
            // failure path, it leaves the image, rl_emptystate and the swipe indicator as they
            // are.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                holder.pb_cargando.setVisibility(View.INVISIBLE);
                holder.tv_emptystate.setText("Ocurrió un problema en el servidor.");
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

    /**
     * Called by the spinner for the first selected year and whenever the user picks another one. i
     * indexes anios directly because the adapter is built over that list. Each call clears the
     * list and requests that year's achievements.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        añoSeleccionado = anios.get(i);
        holder.añosSpinner.setSelection(i);
        cargarMisLogros();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
