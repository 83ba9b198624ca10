/*
 * Lists Canje records for a year chosen from a spinner, loaded from a web service with
 * AsyncHttpClient. onCreateView reads the token and ficha from preferences and calls cargarAños,
 * which fills the year spinner from one service call. Picking a year runs onItemSelected, which
 * calls cargarMisCanjes and then invocarWSCanjes for that year. Pull-to-refresh reloads the
 * current year the same way. The views live in a ViewHolder filled once per cached root view, and
 * each request callback switches them between loading, empty, offline and error states.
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
import cl.ino.mobile.adapter.MisCanjesAdapter;
import cl.ino.mobile.model.Canje;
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

/**
 * A simple {@link Fragment} subclass.
 */
public class FragmentMisCanjes extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Views found once in onCreateView; the async callbacks reach them through here.
     */
    private ViewHolder holder = new ViewHolder();
    private MainActivity mainActivity;

    private String ficha;
    private MisCanjesAdapter canjeAdapter;
    /**
     * Array parsed from the latest successful response; its contents are appended to totalCanjes.
     */
    private Canje[] canjes = null;

    private SharedPreferences preferences;
    private String ls_token;

    private String añoSeleccionado;
    /**
     * The same list instance is handed to spinnerAdapter, so years added here show after
     * notifyDataSetChanged, and spinner positions index straight into it.
     */
    private List<String> anios;

    private ArrayAdapter spinnerAdapter;

    private View rootView;
    /**
     * Backing list for the list view's adapter; cargarMisCanjes clears it before each request, so
     * each load replaces the shown rows instead of appending to them.
     */
    private ArrayList<Canje> totalCanjes = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity; later calls such as cerrarSesion and the NetworkUtil
        // checks depend on it.
        this.mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if(this.rootView==null) {
            // The inflated view is kept across view recreation, so the lookups run only once and
            // the holder keeps pointing at the same views; the code after this block still runs on
            // every call.
            this.rootView = inflater.inflate(R.layout.fragment_mis_canjes, container, false);        // CONSIGO TODOS LOS ELEMENTOS DE LA VISTA
            holder.misLogrosList = (ListView) this.rootView.findViewById( R.id.listmiscanjes );
            holder.añosSpinner = (Spinner) this.rootView.findViewById(R.id.spinneranioscanjes);
            holder.tv_emptystate = (TextView) this.rootView.findViewById(R.id.textViewEmptyState);
            holder.rl_emptystate = (RelativeLayout) this.rootView.findViewById(R.id.rl_empty_state);
            holder.pb_cargando = (ProgressBar) this.rootView.findViewById(R.id.progressBarCargando);
            holder.iv_emptystate = (ImageView) this.rootView.findViewById(R.id.imageViewEmptyState);
            // The list shows rl_emptystate in its place whenever its adapter is absent or has no
            // rows.
            holder.misLogrosList.setEmptyView(holder.rl_emptystate);
            holder.textAño = (TextView) this.rootView.findViewById(R.id.textViewAñosCanjes);

            holder.mSwipeRefreshLayout = this.rootView.findViewById(R.id.miscanjes_swipe_refresh_layout);

        }








        // Token and ficha are read on every view creation and become path segments in both request
        // URLs.
        preferences = this.mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        ls_token = preferences.getString("token", "");
        ficha = preferences.getString("ficha","");
        // Shows the loading state until a request callback replaces it.
        holder.tv_emptystate.setVisibility(View.VISIBLE);
        holder.iv_emptystate.setVisibility(View.INVISIBLE);
        holder.pb_cargando.setVisibility(View.VISIBLE);
        holder.tv_emptystate.setText("Cargando información...");

        // Starts the chain: the years load first, and the year selection then triggers the item
        // load.
        cargarAños();
        // A pull reloads the rows for the selected year without fetching the years again.
        holder.mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                cargarMisCanjes();
            }
        });

        return this.rootView;
    }


    /**
     * Offline, it stops the progress and refresh indicators, and then shows an offline empty state
     * if the list has no rows, or a dialog if rows are already shown. Online, it gives the spinner
     * a fresh empty year list and adapter, registers this fragment as the listener and requests
     * the years.
     */
    public void cargarAños(){

        if(!NetworkUtil.checkInternet((MainActivity) this.mainActivity)) {
            holder.pb_cargando.setVisibility(View.INVISIBLE);
            holder.mSwipeRefreshLayout.setRefreshing(false);
            if(holder.misLogrosList.getCount() == 0){
                holder.tv_emptystate.setVisibility(View.VISIBLE);
                holder.iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                holder.iv_emptystate.setVisibility(View.VISIBLE);
                holder.tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            }else{
                NetworkUtil.mostrarDialog((MainActivity) this.mainActivity);
            }

        }else {
            anios = new ArrayList<String>();
            spinnerAdapter = new ArrayAdapter(((MainActivity) this.mainActivity).getApplicationContext(), R.layout.item_spinner, anios);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holder.añosSpinner.setAdapter(spinnerAdapter);
            holder.añosSpinner.setOnItemSelectedListener(this);

            invocarWSAños();
        }
    }

    /**
     * Hides the whole empty state first; the offline branch then has to make rl_emptystate visible
     * again along with the offline text and image. Online, totalCanjes is cleared before the
     * request so the response replaces the old rows.
     */
    public void cargarMisCanjes(){
        holder.iv_emptystate.setVisibility(View.INVISIBLE);
        holder.tv_emptystate.setText("Cargando información...");
        holder.rl_emptystate.setVisibility(View.INVISIBLE);
        holder.pb_cargando.setVisibility(View.INVISIBLE);
        holder.tv_emptystate.setVisibility(View.INVISIBLE);

        if(!NetworkUtil.checkInternet((MainActivity) this.mainActivity)) {
            holder.pb_cargando.setVisibility(View.INVISIBLE);
            holder.mSwipeRefreshLayout.setRefreshing(false);
            if(holder.misLogrosList.getCount() == 0){
                holder.rl_emptystate.setVisibility(View.VISIBLE);
                holder.tv_emptystate.setVisibility(View.VISIBLE);
                holder.iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                holder.iv_emptystate.setVisibility(View.VISIBLE);
                holder.tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            }else{
                NetworkUtil.mostrarDialog((MainActivity) this.mainActivity);
            }

        }else {
            totalCanjes.clear();
            invocarWSCanjes();
        }
    }

    public void invocarWSCanjes(){
        AsyncHttpClient client = new AsyncHttpClient();
        // No retries and a 5000 ms timeout, so a slow or failed call goes straight to onFailure.
        client.setMaxRetriesAndTimeout(0,5000);
        client.setTimeout(5000);
        // The path carries the token, ficha and selected year, in that order.
        String urlLeerMisCanjes = "https://api.example/coins/backend/api.php/getMisCanjes/" + ls_token + "/" + ficha + "/" + añoSeleccionado;
        client.get(urlLeerMisCanjes, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Decodes the body as UTF-8 and parses it; a missing status, code or message key
                // throws JSONException, which the outer catch turns into a server-problem toast.
                try {
                    String sResponse = null;
                    try {
                        sResponse = new String(bytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonRootObject = new JSONObject(sResponse);

                    String status = jsonRootObject.getString("status");
                    String code = jsonRootObject.getString("code");
                    String message = jsonRootObject.getString("message");

                    // There are three outcomes. Success with OK-001 shows the data. Success with
                    // any other code puts the message in the empty-state text. Any other status
                    // shows the message in a toast and ends the session when the code is ERR-001.
                    if ("success".equalsIgnoreCase(status)) {
                        if ("OK-001".equalsIgnoreCase(code)) {

                            if (!jsonRootObject.isNull("data")) {
                                JSONArray jsonArray = jsonRootObject.getJSONArray("data");
                                // One slot per JSON element, each built by Canje.build from its
                                // object.
                                canjes = new Canje[jsonArray.length()];
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    try {
                                        Canje canje = null;
                                        JSONObject lot_object = jsonArray.getJSONObject(j);
                                        canje = Canje.build(lot_object);
                                        canjes[j] = canje;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                totalCanjes.addAll(Arrays.asList(canjes));

                                // Sets a new adapter on each load, wrapping totalCanjes, which now
                                // holds only this response's rows.
                                holder.misLogrosList.setAdapter(new MisCanjesAdapter(mainActivity, totalCanjes));
                                holder.misLogrosList.deferNotifyDataSetChanged();

                                // An empty data array shows the no-information text and image; the
                                // list's empty view also appears because the adapter has no rows.
                                if(canjes.length==0){
                                    holder.tv_emptystate.setVisibility(View.VISIBLE);
                                    holder.iv_emptystate.setVisibility(View.VISIBLE);
                                    holder.pb_cargando.setVisibility(View.INVISIBLE);
                                    holder.tv_emptystate.setText("No hay información para mostrar");
                                }
                            }
                        } else {
                            holder.tv_emptystate.setText(message);
                        }
                        // Pops the list in by scaling it from 0 to full size around its centre
                        // over 300 ms; the overshoot interpolator carries it briefly past full
                        // size before it settles. It runs on both success paths.
                        ScaleAnimation fade_in = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        fade_in.setDuration(300);     // animation duration in milliseconds
                        fade_in.setInterpolator(new OvershootInterpolator());
                        fade_in.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                             }
                            @Override
                            public void onAnimationRepeat(Animation animation) {   }
                            @Override
                            public void onAnimationStart(Animation animation) {   }
                        });
                        holder.misLogrosList.startAnimation(fade_in);
                        holder.mSwipeRefreshLayout.setRefreshing(false);
                    }else{
                        holder.mSwipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(mainActivity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        if (code.equalsIgnoreCase("ERR-001")) {
                            mainActivity.cerrarSesion();
                        }
                    }
                }catch (JSONException e) {
                    Toast.makeText(((MainActivity)mainActivity).getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // On a network or HTTP failure, the error text and image are shown, and the
                // empty-state container only when the list has no rows. Every status code,
                // including 404 and 500, gets the same toast.
                holder.tv_emptystate.setVisibility(View.VISIBLE);
                holder.iv_emptystate.setVisibility(View.VISIBLE);

                holder.pb_cargando.setVisibility(View.INVISIBLE);
                holder.tv_emptystate.setText("Ocurrió un problema en el servidor.");
                holder.mSwipeRefreshLayout.setRefreshing(false);
                if(holder.misLogrosList.getCount() == 0){
                    holder.rl_emptystate.setVisibility(View.VISIBLE);
                }

                if(i == 404){
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }else if(i == 500){
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Fetches the year strings for the spinner and appends them to anios.
     */
    public void invocarWSAños(){

        AsyncHttpClient client = new AsyncHttpClient();
        // Same no-retry, 5000 ms setup as invocarWSCanjes.
        client.setMaxRetriesAndTimeout(0,5000);
        client.setTimeout(5000);
        String urlLeerAnios = "https://api.example/coins/backend/api.php/getAniosMisCanjes/" + ls_token + "/" + ficha;

        client.get(urlLeerAnios, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String sResponse = null;
                    try {
                        sResponse = new String(bytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonRootObject = new JSONObject(sResponse);

                    String status = jsonRootObject.getString("status");
                    String code = jsonRootObject.getString("code");
                    String message = jsonRootObject.getString("message");
                    if ("success".equalsIgnoreCase(status)) {
                        // With OK-001 the years are appended and the first becomes the selection.
                        // With no years, a toast is shown and the method returns before any year
                        // is chosen, so no item request follows.
                        if ("OK-001".equalsIgnoreCase(code)) {
                            JSONArray jsonArray = jsonRootObject.getJSONArray("data");

                            int size = jsonArray.length();
                            for (int j = 0; j < size; j++) {
                                anios.add(jsonArray.getString(j));
                            }
                            spinnerAdapter.notifyDataSetChanged();
                            if (anios.size() == 0) {
                                Toast.makeText(((MainActivity) mainActivity).getApplicationContext(), "Sin unidades", Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The spinner reports this selection through onItemSelected, which is
                            // what requests the rows for the first year.
                            añoSeleccionado = anios.get(0);
                            holder.añosSpinner.setSelection(0);

                        }else{
                            // A success with another code hides the year label and spinner and
                            // shows the empty state.
                            holder.tv_emptystate.setVisibility(View.VISIBLE);
                            holder.iv_emptystate.setVisibility(View.VISIBLE);
                            holder.pb_cargando.setVisibility(View.INVISIBLE);
                            holder.tv_emptystate.setText("No hay canjes para mostrar");
                            holder.textAño.setVisibility(View.GONE);
                            holder.añosSpinner.setVisibility(View.GONE);
                        }

                    } else if ("OK-000".equalsIgnoreCase(code)) {
                        Toast.makeText(mainActivity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        mainActivity.cerrarSesion();
                    } else {
                        holder.pb_cargando.setVisibility(View.INVISIBLE);
                        holder.tv_emptystate.setText(message);
                    }

                } catch (JSONException e) {
                    // A parse error shows the exception message in a toast.
                    Toast.makeText(mainActivity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // On failure the spinner stays empty and the server-problem text is shown; the
                // toast is the same for every status code.
                holder.pb_cargando.setVisibility(View.INVISIBLE);
                holder.tv_emptystate.setText("Ocurrió un problema en el servidor.");
                if(i == 404){
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }else if(i == 500){
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // i indexes anios directly because it is the spinner adapter's list. The year is stored
        // before cargarMisCanjes builds the request URL from it.
        añoSeleccionado = anios.get(i);
        holder.añosSpinner.setSelection(i);
        cargarMisCanjes();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }




    /**
     * Holds the fragment's views so they are looked up only once per inflated root.
     */
    static class ViewHolder {
        SwipeRefreshLayout mSwipeRefreshLayout;
        TextView textAño;
        TextView tv_emptystate;
        RelativeLayout rl_emptystate;
        ImageView iv_emptystate;
        ProgressBar pb_cargando;
        ListView misLogrosList;
        Spinner añosSpinner;
    }
}
