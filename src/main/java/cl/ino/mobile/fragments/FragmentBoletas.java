/*
 * Shows the payment receipts and the current balance of one selected unit, loaded from three HTTP
 * services. onCreateView reads the token and the file id from the "inoPreferences" store and keeps
 * one inflated view in rootView. It then calls cargarUnidades, which fills the spinner. When the
 * units arrive, the spinner is moved to the chosen unit and cargarSaldo runs. Choosing a unit in
 * the spinner reloads both payments and balance through onItemSelected, while pull-to-refresh
 * reloads only the payments. Every response is read the same way: a "peticion" object with
 * "exito", "mensaje" and "codigo", plus an "object" payload, and the code ERR-001 makes the
 * activity close the session.
 */
package cl.ino.mobile.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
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
import cl.ino.mobile.adapter.BoletasAdapter;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.model.Pagos;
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

public class FragmentBoletas extends Fragment implements AdapterView.OnItemSelectedListener {

    private ListView lv_boletas;
    private BoletasAdapter listAdapter;
    /**
     * Each service has its own params object, and the same four keys (app, os, version, token) are
     * put on it before every request.
     */
    private RequestParams paramsSaldo = new RequestParams();
    private RequestParams paramsUnidades = new RequestParams();
    private RequestParams paramsPagos = new RequestParams();
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * nombres and codigos are filled together, one pair per unit, so spinner position i labels the
     * unit whose code is codigos.get(i).
     */
    private List<String> nombres;
    private List<String> codigos;

    /**
     * Backed directly by the nombres list, so adding to nombres and calling notifyDataSetChanged
     * is what updates the spinner.
     */
    private ArrayAdapter spinnerAdapter;
    private Spinner unidadesSpinner;
    private MainActivity mainActivity;

    private String ls_ficha;
    private String ls_token;
    /**
     * Code of the unit whose data is shown; it is put into the payments and balance URLs, and the
     * balance callback compares against it.
     */
    private String unidadSeleccionada;

    private TextView tv_emptystate;
    private RelativeLayout rl_emptystate;
    private ImageView iv_emptystate;
    private ProgressBar pb_cargando;
    private TextView tv_saldo;

    /*
    Variables de Cache
     */
    private SharedPreferences preferences;

    /***
     * Variable usada para evitar recarga de la vista
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast once here so that onCreateView and every callback can use MainActivity methods; if
        // the host activity is any other class, this cast throws ClassCastException.
        mainActivity = (MainActivity)getActivity();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read again on every onCreateView; if a key is missing, the empty string is used.
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        ls_ficha = preferences.getString("ficha", "");
        ls_token = preferences.getString("token", "");

        // The view and the widget references are made only on the first call; later calls reuse
        // them, but the loading reset and the unit load below still run every time.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_boletas, container, false);
            unidadesSpinner = (Spinner) rootView.findViewById(R.id.spinnerUnidad);
            lv_boletas = (ListView) rootView.findViewById(R.id.ListViewBoletas);
            tv_emptystate = (TextView)rootView.findViewById(R.id.textViewEmptyState);
            rl_emptystate = (RelativeLayout)rootView.findViewById(R.id.rl_empty_state);
            pb_cargando = (ProgressBar)rootView.findViewById(R.id.progressBarCargando);
            iv_emptystate = (ImageView)rootView.findViewById(R.id.imageViewEmptyState);
            tv_saldo = (TextView)rootView.findViewById(R.id.textViewSaldoActual);

            // While the list adapter has no rows, the ListView shows rl_emptystate, so later code
            // only changes the text, image and progress bar inside it.
            lv_boletas.setEmptyView(rl_emptystate);
            mSwipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.boletas_swipe_refresh_layout);
        }

        // Puts the empty view into its "loading" look before any request starts.
        tv_emptystate.setVisibility(View.VISIBLE);
        iv_emptystate.setVisibility(View.INVISIBLE);
        pb_cargando.setVisibility(View.VISIBLE);
        tv_emptystate.setText("Cargando información...");

        Bundle bundle = this.getArguments();

        // If there are no arguments, the previous unidadSeleccionada is kept; if the bundle has no
        // "unidad", the field becomes null and then "1". For example, a first creation with no
        // arguments selects unit "1".
        if(bundle!=null) {
            unidadSeleccionada = bundle.getString("unidad");
        }

        if(unidadSeleccionada==null)
            unidadSeleccionada = "1";

        cargarUnidades();

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // true hides the empty-view loading indicators, because the swipe
                        // indicator already shows progress.
                        cargarPagos(true);
                    }
                }
        );

        return rootView;
    }

    public void cargarUnidades() {

        // When offline, the empty view shows the no-connection state only if the list has no rows;
        // if rows are already shown, they stay and a dialog is shown instead.
        if (!NetworkUtil.checkInternet(mainActivity)) {

            pb_cargando.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);

            if(lv_boletas.getCount()==0) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            }
            else
                NetworkUtil.mostrarDialog(mainActivity);

            return;
        }

        paramsUnidades.put("app", "INOORTODONCIA");
        paramsUnidades.put("os", "ANDROID");
        paramsUnidades.put("version", "3.9.4");
        paramsUnidades.put("token", ls_token);

        // New lists and a new adapter on every call, so a reload replaces the units instead of
        // appending them to the old ones.
        nombres = new ArrayList<String>();
        codigos = new ArrayList<String>();

        spinnerAdapter = new ArrayAdapter(mainActivity.getApplicationContext(), R.layout.item_spinner, nombres);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        unidadesSpinner.setAdapter(spinnerAdapter);
        unidadesSpinner.setOnItemSelectedListener(this);

        // The request is sent only after the spinner has its adapter and listener, because the
        // response callback fills these same lists.
        invocarWSUnidades(paramsUnidades);

    }

    /**
     * flag is true for pull-to-refresh and false for a unit change; the flag only decides whether
     * the empty view and its progress bar are visible while loading.
     */
    public void cargarPagos(boolean flag) {

        iv_emptystate.setVisibility(View.INVISIBLE);
        tv_emptystate.setText("Cargando información...");

        if(flag) {
            rl_emptystate.setVisibility(View.INVISIBLE);
            pb_cargando.setVisibility(View.INVISIBLE);
            tv_emptystate.setVisibility(View.INVISIBLE);
        }
        else {
            rl_emptystate.setVisibility(View.VISIBLE);
            pb_cargando.setVisibility(View.VISIBLE);
            tv_emptystate.setVisibility(View.VISIBLE);
        }

        if(!NetworkUtil.checkInternet(mainActivity)) {

            pb_cargando.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);

            if(lv_boletas.getCount()==0) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            }
            else
                NetworkUtil.mostrarDialog(mainActivity);

            return;
        }

        // A fresh empty adapter clears the list at once. Its identity is also what invocarWSPagos
        // compares in order to drop older responses.
        listAdapter = new BoletasAdapter(mainActivity, new ArrayList<Pagos>());
        lv_boletas.setAdapter(listAdapter);

        paramsPagos.put("app", "INOORTODONCIA");
        paramsPagos.put("os", "ANDROID");
        paramsPagos.put("version", "3.9.4");
        paramsPagos.put("token", ls_token);

        invocarWSPagos(paramsPagos, ls_ficha);

    }

    public void invocarWSUnidades(RequestParams params) {

        // One attempt with no retries and a 5000 ms timeout; the same settings are used by all
        // three requests.
        int timeout = 5000;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, timeout);
        client.setTimeout(timeout);
        client.get(Default.URL_UNIDADES, params, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String json = null;
                Log.d("aers", String.valueOf(statusCode));

                try {
                    // UTF-8 is always supported by Java, so this catch is not reached for that
                    // charset.
                    json = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                JSONObject jsonObj;

                try {
                    jsonObj = new JSONObject(json);

                    JSONObject peticion = jsonObj.getJSONObject("peticion");
                    boolean exito = peticion.getBoolean("exito");

                    if(exito) {
                        // A successful answer whose "object" is null gives no units and only shows
                        // the server message.
                        if (!jsonObj.isNull("object")) {
                            JSONArray object = jsonObj.getJSONArray("object");
                            int length = object.length();

                            for (int i =0 ; i<length ;i ++) {
                                JSONObject jsonObject = object.getJSONObject(i);

                                nombres.add(jsonObject.optString("nombreUnidad"));
                                codigos.add(jsonObject.optString("codigoUnidad"));

                            }
                            // Notified once after the loop, so the spinner redraws with all the
                            // units together.
                            spinnerAdapter.notifyDataSetChanged();

                            // With an empty array, only the "Sin unidades" toast is shown, and
                            // neither balance nor payments are requested here.
                            if(codigos.size() == 0) {
                                Toast.makeText(mainActivity.getApplicationContext(), "Sin unidades", Toast.LENGTH_LONG).show();
                            }
                            else
                            {

                                if (unidadSeleccionada != null) {

                                    // The match ignores case. For example, unidadSeleccionada "2"
                                    // with codigos ["1","2"] selects position 1; if no code
                                    // matches, setSelection is not called.
                                    for (int i = 0; i < codigos.size(); i++) {

                                        if (unidadSeleccionada.equalsIgnoreCase(codigos.get(i))) {
                                            unidadesSpinner.setSelection(i);
                                            break;
                                        }
                                    }

                                } else {
                                    unidadSeleccionada = codigos.get(0);
                                    unidadesSpinner.setSelection(0);
                                }
                                // The balance is requested right after the units load, using the
                                // current unidadSeleccionada.
                                cargarSaldo();
                            }

                        }
                        else {
                            Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();

                        // ERR-001 is the only code that ends the session; any other failure only
                        // shows its message.
                        if(peticion.getString("codigo").equalsIgnoreCase("ERR-001"))
                            mainActivity.cerrarSesion();
                    }

                } catch (JSONException e) {
                    // A body that is not the expected JSON gets the same server-error empty state
                    // as a failed request.
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setImageResource(R.drawable.ic_es_notificaciones);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    tv_emptystate.setText("Ocurrió un problema en el servidor.");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {

                // Called for a network error or a non-success HTTP status; each status branch
                // below shows the same text.
                pb_cargando.setVisibility(View.INVISIBLE);
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_notificaciones);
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

    /**
     * The path is built as URL_PAGOS + ficha + "/" + unit + "/". For example, ficha "123" with
     * unit "2" requests URL_PAGOS followed by "123/2/".
     */
    public void invocarWSPagos(RequestParams params, String ficha) {

        int timeout = 5000;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, timeout);
        client.setTimeout(timeout);
        // If cargarPagos runs again before this response arrives, listAdapter no longer equals
        // this captured adapter, and both callbacks return without changing the screen. For
        // example, when switching units quickly, only the last unit's payments are shown.
        final BoletasAdapter adapter = listAdapter;
        client.get(Default.URL_PAGOS + ficha + "/" + unidadSeleccionada + "/", params, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Text shown when there are no rows; it is replaced by the server's message when
                // "object" is null.
                String mensajeVacio = "No hay información para mostrar";

                if (adapter != listAdapter)
                    return;

                String json = null;

                try {
                    json = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                JSONObject jsonObj;

                try {
                    jsonObj = new JSONObject(json);

                    JSONObject peticion = jsonObj.getJSONObject("peticion");
                    boolean exito = peticion.getBoolean("exito");

                    if(exito) {
                        if (!jsonObj.isNull("object")) {
                            JSONArray object = jsonObj.getJSONArray("object");
                            int length = object.length();

                            for (int i =0 ; i<length ;i ++) {
                                JSONObject jsonObject = object.getJSONObject(i);
                                // Missing string fields become empty strings through optString,
                                // and a missing "monto" becomes NaN through optDouble.
                                Pagos listaPagos = new Pagos(jsonObject.optString("codigoAutorizacion"),
                                        jsonObject.optString("codigoUnidad"),
                                        jsonObject.optString("color"),
                                        jsonObject.optString("estado"),
                                        jsonObject.optString("fechaEmision"),
                                        jsonObject.optString("formaPago"),
                                        Double.valueOf(jsonObject.optDouble("monto")),
                                        jsonObject.optString("numeroBoleta"),
                                        jsonObject.optString("numeroOrden"),
                                        jsonObject.optString("unidad"),
                                        jsonObject.optString("pdfBase64"));

                                listAdapter.addItem(listaPagos);

                            }

                            listAdapter.notifyDataSetChanged();

                        } else {
                            mensajeVacio = peticion.getString("mensaje");
                        }

                        // Checked after the loop. With zero rows, the empty view stays and shows
                        // the server's message for a null "object", else the "no information"
                        // text, and the progress bar is stopped.
                        if(listAdapter.getCount()==0) {
                            tv_emptystate.setVisibility(View.VISIBLE);
                            iv_emptystate.setVisibility(View.VISIBLE);
                            pb_cargando.setVisibility(View.INVISIBLE);
                            tv_emptystate.setText(mensajeVacio);
                        }
                        //Animación de entrada del listview con lo cargado desde las boletas
                        ScaleAnimation anim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        // Grows the list from zero to full size around its center over 300 ms,
                        // overshooting a little before it settles.
                        anim.setDuration(300);
                        anim.setInterpolator(new OvershootInterpolator());
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {}
                        });
                        lv_boletas.startAnimation(anim);

                        // The swipe indicator is stopped on every outcome: success, failed
                        // envelope, parse error and HTTP failure.
                        mSwipeRefreshLayout.setRefreshing(false);
                        listAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        mSwipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();

                        // ERR-001 means the session is no longer valid, so the activity closes it.
                        if(peticion.getString("codigo").equalsIgnoreCase("ERR-001"))
                            mainActivity.cerrarSesion();
                    }

                } catch (JSONException e) {
                    // Malformed JSON stops the refresh and shows a toast, but leaves the empty
                    // view in its loading state.
                    mSwipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {

                // An older request that fails is ignored for the same reason as an older success.
                if (adapter != listAdapter)
                    return;

                mSwipeRefreshLayout.setRefreshing(false);
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setVisibility(View.VISIBLE);
                pb_cargando.setVisibility(View.INVISIBLE);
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
     * position indexes codigos, which stays aligned with the spinner labels. Changing the unit
     * reloads the payments and the balance of that unit.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        unidadSeleccionada = codigos.get(position);
        cargarPagos(false);
        cargarSaldo();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void cargarSaldo() {

        // Unlike the other loaders, the offline case here only shows the dialog and leaves the
        // empty view as it is.
        if (!NetworkUtil.checkInternet(mainActivity)) {
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }

        paramsSaldo.put("app", "INOORTODONCIA");
        paramsSaldo.put("os", "ANDROID");
        paramsSaldo.put("version", "3.9.4");
        paramsSaldo.put("token", ls_token);

        invocarWSSaldo(paramsSaldo, ls_ficha);
    }

    public void invocarWSSaldo(RequestParams params, String ficha) {

        int timeout = 5000;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, timeout);
        client.setTimeout(timeout);
        // The unit is captured when the request is sent; a success that arrives after the unit has
        // changed is ignored, so an older balance does not overwrite a newer one.
        final String unidad = unidadSeleccionada;
        client.get(Default.URL_SALDO + ficha + "/" + unidadSeleccionada + "/", params, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (!unidad.equals(unidadSeleccionada))
                    return;

                String json = null;

                try {
                    json = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                JSONObject jsonObj;

                try {

                    jsonObj = new JSONObject(json);

                    JSONObject peticion = jsonObj.getJSONObject("peticion");
                    boolean exito = peticion.getBoolean("exito");

                    if(exito) {

                        if (!jsonObj.isNull("object")) {

                            JSONObject object = jsonObj.getJSONObject("object");
                            String saldo = "";
                            double saldo_num;

                            saldo = object.optString("saldo");
                            // An empty or missing "saldo" counts as zero before it is parsed.
                            saldo = (saldo.equalsIgnoreCase("")?"0":saldo);
                            saldo_num = Double.parseDouble(saldo);

                            // Formatted as a currency amount in the es-CL locale. For example,
                            // 15000 is shown as a Chilean peso amount, not as a plain number.
                            NumberFormat formater = NumberFormat.getCurrencyInstance(new Locale("es", "CL"));
                            tv_saldo.setText(formater.format(saldo_num));

                        } else {
                            // A successful answer without "object" shows a zero balance.
                            tv_saldo.setText("$0");
                        }
                    }
                    else
                    {
                        Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();

                        if(peticion.getString("codigo").equalsIgnoreCase("ERR-001"))
                            mainActivity.cerrarSesion();
                    }

                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {

                // Balance failures show only a toast; the balance text keeps its previous value.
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
