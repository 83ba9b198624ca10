/*
 * Shows a patient's treatment charges for one unit with the account balance, and lets the user
 * pick charges and pay them in a web view. onCreateView reads the ficha and token from
 * preferences, settles the unit from the arguments or "1", then requests the units and the
 * balance. Once the units fill the spinner, each selection reloads the charges and the balance for
 * that unit. The adapter's getChecks callback sums the selected charges into saldoAPagar, which
 * drives the pay panel and the payment URL. Stale replies are dropped: balance replies by unit,
 * charge replies by adapter.
 */
package cl.ino.mobile.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import cl.ino.mobile.activity.WebViewActivity;
import cl.ino.mobile.adapter.TratamientosAdapter;
import cl.ino.mobile.model.Cobros;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.Alert;
import cl.ino.mobile.utils.NetworkUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the spinner's selection listener; cargarUnidades registers it each time
 * it rebuilds the spinner adapter.
 */
public class FragmentTratamientos extends Fragment implements AdapterView.OnItemSelectedListener {

    private View rootView;
    /**
     * Each kind of request keeps one RequestParams for the fragment's life, and every load puts
     * the same four keys into it again.
     */
    private RequestParams paramsSaldo = new RequestParams();
    private RequestParams paramsUnidades = new RequestParams();
    private RequestParams paramsCobros = new RequestParams();
    /**
     * tv_pago is the hint shown while nothing payable is selected; ll_pago, tv_monto_pago and
     * tv_cant_trat form the pay panel shown instead when saldoAPagar is above zero.
     */
    private TextView tv_saldo, tv_emptystate, tv_pago, tv_monto_pago, tv_cant_trat;
    private ListView lv_tratamientos;
    /**
     * Replaced by a new, empty adapter on every charges load, so its identity marks the latest
     * load; invocarWSCobros compares against it to drop older replies.
     */
    private TratamientosAdapter listAdapter;
    private ProgressBar pb_cargando;
    private Button btn_pagar;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private Spinner unidadesSpinner;
    private ArrayAdapter spinnerAdapter;
    /**
     * nombres and codigos are parallel: index i holds the display name and the code of the same
     * unit, in server order, so a spinner position maps straight to a code.
     */
    private List<String> nombres;
    private List<String> codigos;
    /**
     * Unit code used in the balance, charges and payment URLs. It comes from the "unidad"
     * argument, the default "1", or the spinner selection, and the balance reply checks it to
     * detect a change of unit.
     */
    private String unidadSeleccionada;
    private ImageView iv_emptystate;
    /**
     * Set in onCreate by casting the host activity, so the host must be a MainActivity; it
     * supplies the context, preferences, toasts and cerrarSesion for the rest of the code.
     */
    private MainActivity mainActivity;
    /**
     * Sum of the amounts of the selected charges, rebuilt by getChecks on each callback; the pay
     * button shows it formatted and puts it into the URL truncated to int.
     */
    private double saldoAPagar;
    private RelativeLayout rl_emptystate;
    private LinearLayout ll_pago;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, which reads preferences through mainActivity.
        mainActivity = (MainActivity)getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Session values read again on every onCreateView; a missing key gives an empty string, which
     * then goes into the request URLs and token parameter as is.
     */
    private String ls_ficha;
    private String ls_token;
    private SharedPreferences preferences;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The "inoPreferences" store also holds rut, nombres and apellidoPaterno, which the pay
        // button reads when it builds the payment URL.
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        ls_ficha = preferences.getString("ficha","");
        ls_token = preferences.getString("token","");

        // rootView is kept across view recreations, so the layout is inflated and the views looked
        // up only the first time; later calls reuse the same views and listeners are set again
        // below.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tratamientos, container, false);
            tv_saldo = rootView.findViewById(R.id.textViewSaldoActual);
            unidadesSpinner = rootView.findViewById(R.id.spinnerUnidad);
            lv_tratamientos = rootView.findViewById(R.id.ListViewTratamientos);
            btn_pagar = rootView.findViewById(R.id.btn_pagar);
            tv_emptystate = rootView.findViewById(R.id.textViewEmptyState);
            rl_emptystate = rootView.findViewById(R.id.rl_empty_state);
            pb_cargando = rootView.findViewById(R.id.progressBarCargando);
            iv_emptystate = rootView.findViewById(R.id.imageViewEmptyState);
            tv_pago = rootView.findViewById(R.id.tv_sel_pago);
            ll_pago = rootView.findViewById(R.id.layout_pago);
            tv_monto_pago = rootView.findViewById(R.id.monto_pago);
            tv_cant_trat = rootView.findViewById(R.id.cantidad_trat);

            // While the list's adapter is empty the ListView shows rl_emptystate in its place,
            // which holds the progress bar, image and status text.
            lv_tratamientos.setEmptyView(rl_emptystate);

            mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.tratamientos_swipe_refresh_layout);
        }

        // Every creation resets the screen to its loading state: pay panel hidden, hint shown,
        // progress and loading text visible, no empty-state image.
        ll_pago.setVisibility(View.GONE);
        tv_pago.setVisibility(View.VISIBLE);
        tv_emptystate.setVisibility(View.VISIBLE);
        iv_emptystate.setVisibility(View.INVISIBLE);
        pb_cargando.setVisibility(View.VISIBLE);
        tv_emptystate.setText("Cargando información...");

        Bundle bundle = getArguments();
        // Without arguments the field keeps its value from an earlier pass, so "1" is used only
        // when no unit was ever set; confirming a payment clears the arguments.
        if(bundle != null){
            unidadSeleccionada = bundle.getString("unidad");
        }

        if (unidadSeleccionada == null){
            unidadSeleccionada = "1";
        }

        // Charges are not requested here. They load once the units fill the spinner and a
        // selection fires. The balance uses the unit known now, from the arguments or the default,
        // and is loaded again for each unit selected.
        cargarUnidades();
        cargarSaldo();

        // A pull reloads only the charges, not the units or the balance. It passes true so the
        // empty view's own progress stays hidden while the swipe indicator spins. The pay panel is
        // hidden because the new adapter starts with no selection.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                cargarCobros(true);
                ll_pago.setVisibility(View.GONE);
                tv_pago.setVisibility(View.VISIBLE);
            }
        });

        btn_pagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds an HTML summary, one line per selected charge: description, payment
                // number cast to int (3.0 prints as 3) and the amount in Chilean peso format, then
                // a blank line and the bold total of saldoAPagar.
                String changeLineHtml = "<br>";
                String dibujoFactura = "";
                Locale localeCL = new Locale ("es","CL");
                NumberFormat formatoPresupuesto = NumberFormat.getCurrencyInstance(localeCL);

                for (Cobros item: listAdapter.getTratamientosSelec()) {
                    dibujoFactura += item.getDescripcion()+" "+((int)item.getNumeroPago())+": "+formatoPresupuesto.format(item.getMonto())+changeLineHtml;
                }
                dibujoFactura += changeLineHtml +"<b>Total: "+formatoPresupuesto.format(saldoAPagar)+"</b>";

                // Path segments, in order: rut, ficha, nombres and apellidoPaterno joined by a
                // space, saldoAPagar truncated to int (15000.75 becomes 15000), the unit code and
                // "APP".
                final String urlPagar = "https://pacientes.clinica.example/DentPaciente-web/#/pagoRapido/"+preferences.getString("rut","")+"/"+preferences.getString("ficha","")+"/"+preferences.getString("nombres","")+" "+preferences.getString("apellidoPaterno","")+"/"+((int)saldoAPagar)+"/"+unidadSeleccionada+"/APP";

                final Alert alert = new Alert(mainActivity, "exito");
                alert.setMessage(dibujoFactura);
                alert.setTitle("Detalle");
                alert.setPositiveButton("Confirmar");
                alert.setNegativeButton("Cancelar");
                alert.setIcon(getResources().getDrawable(R.drawable.ic_factura));
                // Confirming closes the dialog, opens WebViewActivity with the payment URL and
                // flagPagoWeb set to true, then clears this fragment's arguments.
                alert.setBtnOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                        Intent iwebpay = new Intent(getActivity(), WebViewActivity.class);
                        iwebpay.putExtra("flagPagoWeb", true);
                        iwebpay.putExtra("urlPagoWeb", urlPagar);
                        startActivity(iwebpay);
                        setArguments(null);
                    }
                });
                alert.setBtNoListener(null);
                alert.setAlignment(3);
                alert.show();
                alert.setColorIcon(getResources().getColor(R.color.colorFondoSuccess));
                alert.setBackgroundColorIcon(Color.WHITE);
                alert.setBtnOkColor(getResources().getColor(R.color.colorBtnOk));
                alert.setBtnNoColor(Color.RED);
            }
        });

        return  rootView;
    }


    /**
     * Without a connection only the dialog is shown and the balance text keeps its last value;
     * otherwise the request goes out for the current ficha.
     */
    public void cargarSaldo(){
        if(!NetworkUtil.checkInternet(mainActivity)){
            NetworkUtil.mostrarDialog(mainActivity);
        }
        else{
            paramsSaldo.put("app","YOUR_APP_ID");
            paramsSaldo.put("os","ANDROID");
            paramsSaldo.put("version","3.9.4");
            paramsSaldo.put("token",ls_token);
            invocarWSSaldo(paramsSaldo, ls_ficha);
        }
    }

    /**
     * No retries and 5-second timeouts. The unit is captured when the request is sent, and it is
     * also the unit in the URL.
     */
    public void invocarWSSaldo(RequestParams params, String ficha){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        final String unidad = unidadSeleccionada;
        client.get(Default.URL_SALDO+ficha+"/"+unidadSeleccionada+"/", params ,new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Drops a reply whose unit is no longer selected. Example: select A, then B; if
                // A's reply lands after, "A" differs from "B" and A's balance never overwrites
                // B's.
                if (!unidad.equals(unidadSeleccionada))
                    return;
                try {
                    String json = null;
                    try {
                        json = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject response = new JSONObject(json);
                    JSONObject peticion = response.getJSONObject("peticion");
                    if(peticion.getBoolean("exito")){

                        if(!response.isNull("object")){
                            JSONObject object = response.getJSONObject("object");
                            String ls_saldo = object.optString("saldo");
                            // optString yields an empty string when "saldo" is missing; that is
                            // read as 0, so the label shows zero in peso format rather than
                            // failing to parse.
                            ls_saldo = ls_saldo.equalsIgnoreCase("") ? "0" : ls_saldo;
                            double saldo = Double.parseDouble(ls_saldo);
                            Locale localeCL = new Locale ("es","CL");
                            NumberFormat formatoPresupuesto = NumberFormat.getCurrencyInstance(localeCL);
                            tv_saldo.setText(formatoPresupuesto.format(saldo));
                        }
                        else {
                            // A successful reply with a null "object" shows a literal zero
                            // balance.
                            tv_saldo.setText("$0");
                        }
                    }
                    else{
                        // The server message is always toasted first; only the code "ERR-001" also
                        // calls cerrarSesion on the activity.
                        Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        // ERR-001: the session is no longer valid
                        if(peticion.getString("codigo").equalsIgnoreCase("ERR-001")){
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed body or a missing "peticion" ends here with a generic toast; the
                    // balance label is left unchanged.
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Every status code gives the same toast, and the balance label keeps its previous
                // text.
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

    public void cargarUnidades(){
        // Offline, both loading indicators stop. An empty list shows the no-connection image and
        // text in the empty view; a list with rows keeps them and shows the dialog instead. No
        // units load, so no selection fires and no charges are requested.
        if(!NetworkUtil.checkInternet(mainActivity)){
            pb_cargando.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);
            if(lv_tratamientos.getCount() == 0){
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            }
            else{
                NetworkUtil.mostrarDialog(mainActivity);
            }
        }
        else{
            paramsUnidades.put("app","YOUR_APP_ID");
            paramsUnidades.put("os","ANDROID");
            paramsUnidades.put("version","3.9.4");
            paramsUnidades.put("token",ls_token);

            // New lists and a new adapter on each call; the adapter keeps a reference to nombres,
            // so items added to it later appear after notifyDataSetChanged.
            nombres = new ArrayList<>();
            codigos = new ArrayList<>();

            spinnerAdapter = new ArrayAdapter<>(mainActivity.getApplicationContext(), R.layout.item_spinner, nombres);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            unidadesSpinner.setAdapter(spinnerAdapter);
            unidadesSpinner.setOnItemSelectedListener(this);

            invocarWSUnidades(paramsUnidades);
        }
    }

    /**
     * refresh is true for a pull-to-refresh, where the swipe indicator already shows progress, so
     * the empty view and its progress bar stay hidden; false shows them with the loading text.
     */
    public void cargarCobros(boolean refresh) {
        iv_emptystate.setVisibility(View.INVISIBLE);
        tv_emptystate.setText("Cargando información...");

        if (refresh) {
            rl_emptystate.setVisibility(View.INVISIBLE);
            pb_cargando.setVisibility(View.INVISIBLE);
            tv_emptystate.setVisibility(View.INVISIBLE);
        } else {
            rl_emptystate.setVisibility(View.VISIBLE);
            pb_cargando.setVisibility(View.VISIBLE);
            tv_emptystate.setVisibility(View.VISIBLE);
        }

        // Offline handling matches cargarUnidades: the empty view shows no connection when there
        // are no rows, otherwise the dialog shows; the current adapter and its rows stay in place.
        if (!NetworkUtil.checkInternet(mainActivity)) {
            pb_cargando.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);
            if (lv_tratamientos.getCount() == 0) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            } else {
                NetworkUtil.mostrarDialog(mainActivity);
            }
        } else {
            // A new adapter with an empty list is made for each load, which drops earlier rows and
            // selections and gives invocarWSCobros a fresh identity to match replies against.
            listAdapter = new TratamientosAdapter(mainActivity, new ArrayList<Cobros>(), new TratamientosAdapter.AdapterCallback() {
                @Override
                public void getChecks() {
                    // Recomputed from zero on each callback by summing monto over the selected
                    // charges; for example 12000 and 8000.5 give 20000.5 and a count of 2.
                    saldoAPagar = 0;

                    if (listAdapter.getTratamientosSelec().size() > 0) {
                        for (int i = 0; i < listAdapter.getTratamientosSelec().size(); i++) {

                            saldoAPagar = saldoAPagar + listAdapter.getTratamientosSelec().get(i).getMonto();

                        }
                    }

                    Locale localeCL = new Locale("es", "CL");
                    NumberFormat formatoPresupuesto = NumberFormat.getCurrencyInstance(localeCL);
                    // Only a positive total shows the panel; no selection, or selections summing
                    // to zero or less, bring back the hint.
                    if (saldoAPagar > 0) {
                        ll_pago.setVisibility(View.VISIBLE);
                        tv_pago.setVisibility(View.GONE);
                        tv_monto_pago.setText("- Monto a pagar         : " + formatoPresupuesto.format(saldoAPagar));
                        tv_cant_trat.setText("- Nº de tratamientos : " + listAdapter.getTratamientosSelec().size());

                    } else {
                        ll_pago.setVisibility(View.GONE);
                        tv_pago.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Setting the empty adapter clears the list at once, so the empty view with its
            // loading text shows until the reply arrives.
            lv_tratamientos.setAdapter(listAdapter);
            paramsCobros.put("app", "YOUR_APP_ID");
            paramsCobros.put("os", "ANDROID");
            paramsCobros.put("version", "3.9.4");
            paramsCobros.put("token", ls_token);
            invocarWSCobros(paramsCobros, ls_ficha);
        }
    }

    /**
     * Unlike the balance and charges replies, this reply is not checked for staleness; it appends
     * to whichever nombres and codigos lists are current when it arrives.
     */
    public void invocarWSUnidades(RequestParams params){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        client.get(Default.URL_UNIDADES,params ,new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String json = null;
                    try {
                        json = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject response = new JSONObject(json);
                    JSONObject peticion = response.getJSONObject("peticion");

                    if(peticion.getBoolean("exito")){

                        if(!response.isNull("object")){
                            JSONArray jsonArray = response.getJSONArray("object");
                            int length = jsonArray.length();
                            // Names and codes are added in the same loop so their indexes stay
                            // aligned for onItemSelected.
                            for(int i = 0; i < length; i++){
                                JSONObject object = jsonArray.getJSONObject(i);
                                nombres.add(object.optString("nombreUnidad"));
                                codigos.add(object.optString("codigoUnidad"));
                            }
                            spinnerAdapter.notifyDataSetChanged();
                            // With no units no selection can fire, so charges are never requested
                            // and the empty view keeps its loading state.
                            if(codigos.size() == 0){
                                Toast.makeText(mainActivity.getApplicationContext(), "Sin unidades", Toast.LENGTH_LONG).show();

                            }else{
                                // Selects the first code equal, ignoring case, to the current
                                // unit; that selection fires onItemSelected, which loads the
                                // charges. With no match, this code sets no selection.
                                if(unidadSeleccionada != null){
                                    for(int i=0;i < codigos.size(); i++){
                                        if(unidadSeleccionada.equalsIgnoreCase(codigos.get(i))){
                                            unidadesSpinner.setSelection(i);
                                            break;
                                        }
                                    }
                                }

                                else
                                {
                                    unidadSeleccionada = codigos.get(0);
                                    unidadesSpinner.setSelection(0);
                                }



                            }
                        }
                        else{
                            // A successful reply with a null "object" toasts the server message
                            // and leaves the spinner empty.
                            Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }
                    }
                    else{
                        Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        if(peticion.getString("codigo").equalsIgnoreCase("ERR-001")){
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed body or missing key gives a generic toast; the spinner stays
                    // empty.
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Every status code gives the same toast; the spinner stays empty, so charges are
                // not loaded either.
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

    /**
     * No retries, 5-second timeouts; the URL uses the unit selected when the request is sent.
     */
    public void invocarWSCobros(RequestParams params, String ficha){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        // Captures the adapter this load created; if another cargarCobros call has replaced
        // listAdapter by the time the reply arrives, the reply is dropped. Unlike the balance
        // check, this also drops older replies for the same unit, such as two quick refreshes.
        final TratamientosAdapter adapterCobros = listAdapter;
        client.get(Default.URL_COBROS+ficha+"/"+unidadSeleccionada+"/", params ,new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Default empty-state text, replaced by the server message when "object" is null.
                String mensajeVacio = "No hay información para mostrar";
                if (adapterCobros != listAdapter) {
                    return;
                }
                try {
                    String json = null;
                    try {
                        json = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject response = new JSONObject(json);
                    JSONObject peticion = response.getJSONObject("peticion");

                    if(peticion.getBoolean("exito")){
                        if(!response.isNull("object")){
                            JSONArray jsonArray = response.getJSONArray("object");
                            int length = jsonArray.length();
                            for(int i = 0; i < length; i++){
                                JSONObject object = jsonArray.getJSONObject(i);

                                // a missing video link comes back as the text "null"
                                String url = object.optString("linkVideo");
                                // Converting the text to a real null hands Cobros no link in that
                                // case.
                                if("null".equals(url))
                                    url=null;

                                // Missing string fields become empty strings; a missing monto or
                                // numeroPago becomes NaN, since optDouble returns NaN by default.
                                Cobros mCobros = new Cobros(object.optString("codigoTipoPago"),object.optString("codigoUnidad"),object.optString("color"),object.optString("descripcion"),object.optString("estado"),object.optString("fecha"),object.optDouble("monto"),object.optString("nombreUnidad"),object.optDouble("numeroPago"),object.optString("tipo"), url);
                                listAdapter.addItem(mCobros);

                            }
                            listAdapter.notifyDataSetChanged();
                            // The first-time payment help is offered whenever the reply carries an
                            // "object" array, even an empty one.
                            mostrarInfoPagar();
                        }
                        else{
                            mensajeVacio = peticion.getString("mensaje");
                        }
                        // Reached both when "object" is null and when the array is empty. An empty
                        // result ends with the server message kept just above, else this text.
                        if(listAdapter.getCount() == 0){
                            tv_emptystate.setVisibility(View.VISIBLE);
                            iv_emptystate.setVisibility(View.VISIBLE);
                            pb_cargando.setVisibility(View.INVISIBLE);
                            tv_emptystate.setText(mensajeVacio);

                        }
                        // Grows the list from nothing to full size about its centre over 300 ms,
                        // overshooting slightly before settling.
                        ScaleAnimation scale = new ScaleAnimation(0f,1f,0f,1f, Animation.RELATIVE_TO_SELF, .5f,Animation.RELATIVE_TO_SELF, .5f);
                        scale.setDuration(300);
                        scale.setInterpolator(new OvershootInterpolator());
                        scale.setAnimationListener(new Animation.AnimationListener() {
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
                        lv_tratamientos.startAnimation(scale);

                        // The swipe indicator is stopped here on success.
                        mSwipeRefreshLayout.setRefreshing(false);
                        listAdapter.notifyDataSetChanged();
                    }
                    else{
                        // A refused request stops both indicators, shows the server message in the
                        // empty view and as a toast, and only "ERR-001" also calls cerrarSesion.
                        mSwipeRefreshLayout.setRefreshing(false);
                        pb_cargando.setVisibility(View.INVISIBLE);
                        tv_emptystate.setVisibility(View.VISIBLE);
                        iv_emptystate.setVisibility(View.VISIBLE);
                        tv_emptystate.setText(peticion.getString("mensaje"));
                        Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        if(peticion.getString("codigo").equalsIgnoreCase("ERR-001")){
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    // A body that fails to parse ends the load like a server error but with the
                    // notifications image; the adapter keeps any rows added before the failure.
                    mSwipeRefreshLayout.setRefreshing(false);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setImageResource(R.drawable.ic_es_notificaciones);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    tv_emptystate.setText("Ocurrió un problema en el servidor.");
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any transport failure or error status resets the empty view to the
                // server-problem text and stops both indicators before the toast, which is the
                // same for every code.
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setVisibility(View.VISIBLE);
                pb_cargando.setVisibility(View.INVISIBLE);
                mSwipeRefreshLayout.setRefreshing(false);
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

    /**
     * Shows the payment help dialog once. The flag lives in a separate "myPrefs" store, not in
     * "inoPreferences".
     */
    public void mostrarInfoPagar(){

            SharedPreferences sharedPrefs = mainActivity.getApplicationContext().getSharedPreferences("myPrefs",Context.MODE_PRIVATE);
            Boolean isTratamientosOpened = sharedPrefs.getBoolean("isTratamientosOpened",false);


            // the payment help dialog is shown only the first time
            if (!isTratamientosOpened) {

                // The flag is committed synchronously before the dialog opens, so the dialog does
                // not return on later loads even if it is closed without pressing the button.
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("isTratamientosOpened",true);
                editor.commit();

                final Alert alert = new Alert(mainActivity,"exito");
                alert.setMessage(getResources().getString(R.string.infoPagarTratamientos));
                alert.setTitle("Pago de tratamientos");
                alert.setPositiveButton("Entendido");
                alert.setAlignment(2);
                alert.setBtnOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();

                    }
                });
                alert.show();
                alert.setBtnOkColor(getResources().getColor(R.color.colorFondoSuccess));
            }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
        // The spinner lists nombres and codigos in the same order, so position i gives the unit
        // code. Every selection, including one made from code, reloads the charges and the balance
        // for that unit and hides the pay panel, as the refresh does.
        unidadSeleccionada = codigos.get(i);
        // false shows the loading state in the empty view, since no swipe gesture is running.
        cargarCobros(false);
        cargarSaldo();
        ll_pago.setVisibility(View.GONE);
        tv_pago.setVisibility(View.VISIBLE);

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
