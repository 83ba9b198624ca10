/*
 * Shows the signed-in patient's appointments from the server, filtered by a unit chosen in a
 * spinner, and lets each row cancel, confirm or check in to an appointment. onCreateView reads the
 * ficha and token from preferences and shows a loading state. It then calls cargarUnidades, whose
 * request fills the spinner with a leading "TODAS" entry. A spinner selection reaches
 * onItemSelected, which stores the unit code and calls cargarCitas. cargarCitas installs a fresh
 * CitasAdapter that invocarWSCitas fills. Row buttons come back through onButtonClickListner,
 * which sets citaSeleccionada and btnSelected before the confirm dialogs read them; arrayCitas
 * keeps the raw rows so a cancel can send one back.
 */
package cl.ino.mobile.fragments;

import android.app.Activity;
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
import android.widget.ImageButton;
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
import cl.ino.mobile.adapter.CitasAdapter;
import cl.ino.mobile.model.Citas;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.Alert;
import cl.ino.mobile.utils.NetworkUtil;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMisCitas extends Fragment implements AdapterView.OnItemSelectedListener, CitasAdapter.customButtonListener, CitasAdapter.customButtonListenerStr
{
    /**
     * Its empty view is rl_emptystate, so the loading, empty and offline messages are visible only
     * while the adapter holds no rows.
     */
    private ListView citasList;
    private MainActivity mainActivity;
    private CitasAdapter citasAdapter;
    /**
     * Set by a row tap or a row button, and read by the three dialogs and by
     * invocarWSConfirmarAsistencia. One of those must have set it before any dialog opens.
     */
    private Citas citaSeleccionada;
    /**
     * Raw JSON array from the last successful appointments response. obtenerCitaEntity searches it
     * to rebuild the body of a cancel request.
     */
    private JSONArray arrayCitas;
    /**
     * Row button that started the current action. The dialog handlers reset its image to the
     * action's icon when the user answers.
     */
    private ImageButton btnSelected;
    /**
     * Kept across onCreateView calls, so the layout is inflated and its listeners attached only on
     * the first call. Later calls reuse the same views.
     */
    private View rootView;
    private FloatingActionButton fabNuevaCita;
    private TextView tv_emptystate;
    private RelativeLayout rl_emptystate;
    private ProgressBar pb_cargando;
    private ImageView iv_emptystate;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    //Valores
    private RequestParams paramsUnidades = new RequestParams();
    /**
     * Reused for every appointments request. All its fields are put again before each call, so
     * each request carries the current token and unit.
     */
    private RequestParams paramsCitas = new RequestParams();
    /**
     * Filled only when the user accepts the confirm-attendance dialog.
     */
    private RequestParams paramsAsistencia = new RequestParams();

    //Listas
    private List<String> nombres;
    /**
     * Runs parallel to nombres, so spinner position i maps to codigos.get(i). Position 0 holds ""
     * for the "TODAS" entry.
     */
    private List<String> codigos;

    //Spinner
    private Spinner unidadesSpinner;
    /**
     * Backed directly by the nombres list, so rows added to nombres appear after
     * notifyDataSetChanged.
     */
    private ArrayAdapter spinnerAdapter;
    /**
     * Unit code sent as "unidad". It is "" when "TODAS" is chosen and null until the units
     * response selects a position.
     */
    private String unidadSeleccionada;

    //SP
    private SharedPreferences preferences;
    /**
     * Used only after a successful cancel, to overwrite the stored next-appointment text.
     */
    private SharedPreferences.Editor editor;

    /**
     * Read from preferences on every onCreateView ("" if absent). It is appended to the
     * appointments URL and put in the check-in payload.
     */
    private String ls_ficha;
    private String ls_token;

    /**
     * The fragment framework needs a public no-argument constructor to re-create the fragment.
     */
    public FragmentMisCitas() {}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Any host that is not a MainActivity makes this cast throw ClassCastException. Every
        // later call relies on mainActivity.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mainActivity.getSupportActionBar().setTitle(this.mainActivity.getResources().getString(R.string.titulo_mis_citas));

        // Mode 0 is Context.MODE_PRIVATE, so this reads the same file the rest of the app writes
        // under that name.
        preferences = mainActivity.getSharedPreferences("inoPreferences", 0);
        editor = preferences.edit();

        // The ficha and token are re-read here rather than in onCreate, so each return to this
        // screen uses the current session values.
        ls_ficha = preferences.getString("ficha", "");
        ls_token = preferences.getString("token", "");

        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_mis_citas, container, false);
            citasList = (ListView) rootView.findViewById(R.id.ListViewCitas);
            unidadesSpinner = (Spinner) rootView.findViewById(R.id.spinnerUnidadCita);
            fabNuevaCita = (FloatingActionButton) rootView.findViewById(R.id.fab);
            tv_emptystate = (TextView) rootView.findViewById(R.id.textViewEmptyState);
            rl_emptystate = (RelativeLayout) rootView.findViewById(R.id.rl_empty_state);
            pb_cargando = (ProgressBar) rootView.findViewById(R.id.progressBarCargando);
            iv_emptystate = (ImageView) rootView.findViewById(R.id.imageViewEmptyState);

            // Hands empty-state display to the ListView: rl_emptystate shows automatically
            // whenever the adapter count is zero.
            citasList.setEmptyView(rl_emptystate);

            citasList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Only records the tapped row; the actions themselves start from the row
                    // buttons.
                    Citas item = (Citas) citasAdapter.getItem(position);
                    citaSeleccionada = item;
                }
            });

            fabNuevaCita.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Navigation is delegated to MainActivity by numeric fragment id.
                    mainActivity.openFragment(227);
                }
            });

            mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.citas_swipe_refresh_layout);
        }

        // Resets the empty-state overlay to "loading" each time the view is created, before the
        // units request starts.
        tv_emptystate.setVisibility(View.VISIBLE);
        iv_emptystate.setVisibility(View.INVISIBLE);
        pb_cargando.setVisibility(View.VISIBLE);
        tv_emptystate.setText("Cargando información...");

        // The units must load first, because the appointments request needs unidadSeleccionada,
        // which the spinner selection sets.
        cargarUnidades();

        // Pull-to-refresh reloads only the appointments for the current unit; the spinner's units
        // are not fetched again.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                cargarCitas(true);
            }
        });

        return rootView;
    }

    /**
     * Loads the unit list into the spinner and, once loaded, lets a spinner selection start the
     * appointments load. Offline, it stops the loaders and returns without a request.
     */
    public void cargarUnidades()
    {
        if (!NetworkUtil.checkInternet(mainActivity))
        {
            pb_cargando.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);

            // Offline with rows already shown, those rows stay and a dialog explains the failure.
            // With none, the overlay switches to the no-connection image and message.
            if(citasList.getCount() == 0)
            {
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

        //Spinner
        nombres = new ArrayList<>();
        codigos = new ArrayList<>();
        spinnerAdapter = new ArrayAdapter(mainActivity.getApplicationContext(), R.layout.item_spinner, nombres);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unidadesSpinner.setAdapter(spinnerAdapter);
        // The fragment itself listens, so each selection runs onItemSelected and reloads the list.
        unidadesSpinner.setOnItemSelectedListener(this);

        invocarWSUnidades(paramsUnidades);
    }

    /**
     * Reloads the appointments for unidadSeleccionada. refresh=true comes from pull-to-refresh or
     * a confirmed attendance, so the overlay, progress bar and text are hidden. refresh=false
     * shows them as a full loading state.
     */
    public void cargarCitas(boolean refresh)
    {
        iv_emptystate.setVisibility(View.INVISIBLE);
        tv_emptystate.setText("Cargando información...");

        if (refresh)
        {
            rl_emptystate.setVisibility(View.INVISIBLE);
            pb_cargando.setVisibility(View.INVISIBLE);
            tv_emptystate.setVisibility(View.INVISIBLE);
        }
        else
        {
            rl_emptystate.setVisibility(View.VISIBLE);
            pb_cargando.setVisibility(View.VISIBLE);
            tv_emptystate.setVisibility(View.VISIBLE);
        }

        // Same offline handling as cargarUnidades. It runs after the overlay changes above, so the
        // no-connection state replaces the loading text.
        if (!NetworkUtil.checkInternet(mainActivity))
        {
            pb_cargando.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);

            if(citasList.getCount() == 0)
            {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            }
            else
                NetworkUtil.mostrarDialog(mainActivity);

            return;
        }

        // A new, empty adapter clears the old rows at once. Its identity also lets invocarWSCitas
        // discard replies from earlier requests.
        citasAdapter = new CitasAdapter(mainActivity, new ArrayList<Citas>());
        citasAdapter.setCustomButtonListner(this);
        citasAdapter.setCustomButtonListenerStr(this);
        citasList.setAdapter(citasAdapter);

        paramsCitas.put("app", "INOORTODONCIA");
        paramsCitas.put("os", "ANDROID");
        paramsCitas.put("version", "3.9.4");
        paramsCitas.put("token", ls_token);
        paramsCitas.put("unidad", unidadSeleccionada);
        // The "estado" filter is sent empty on each request.
        paramsCitas.put("estado", "");

        invocarWSCitas(paramsCitas, ls_ficha);
    }

    /**
     * GETs the appointments for the ficha and unit and adds each returned row to the adapter. It
     * then sets the empty-state text, animates the list and stops the swipe spinner. A server-side
     * failure shows the server's message instead.
     */
    public void invocarWSCitas(RequestParams paramsCitas, String ficha)
    {
        AsyncHttpClient cliente = new AsyncHttpClient();
        // No automatic retries; a request that gets no answer in 5000 ms ends in onFailure.
        cliente.setMaxRetriesAndTimeout(0, 5000);
        cliente.setTimeout(5000);

        // Captures the adapter current when the request starts, for the staleness check in
        // onSuccess.
        final CitasAdapter adapter = citasAdapter;
        cliente.get(Default.URL_CITAS + ficha, paramsCitas,
                new AsyncHttpResponseHandler()
                {
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response)
                    {
                        String mensajeVacio = "No hay información para mostrar";
                        // Drops a reply that belongs to an older request. For example, if the user
                        // selects unit A and then unit B, B's cargarCitas replaces citasAdapter;
                        // when A's reply arrives later it is ignored, so A's rows never enter B's
                        // list.
                        if (adapter != citasAdapter)
                            return;

                        try
                        {
                            JSONArray jArray;
                            String str = null;
                            try
                            {
                                str = new String(response, "UTF-8");
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                e.printStackTrace();
                            }

                            JSONObject peticion;
                            // The body is expected as
                            // {"peticion":{"exito":...,"mensaje":...,"codigo":...},"object":[...]}.
                            // A missing "peticion" or "exito" throws JSONException, which the
                            // catch below turns into a toast.
                            JSONObject jObject = new JSONObject(str);
                            JSONObject jObjectPeticion = jObject.getJSONObject("peticion");
                            boolean exito = jObjectPeticion.getBoolean("exito");

                            if (exito)
                            {
                                // A missing or null "object" with exito=true means no
                                // appointments. The server's "mensaje" then becomes the
                                // empty-state text instead of the default.
                                if(!jObject.isNull("object"))
                                {
                                    jArray = jObject.getJSONArray("object");

                                    // Kept for obtenerCitaEntity, which needs the full row JSON
                                    // when cancelling.
                                    arrayCitas = jArray;

                                    for (int i = 0, count = jArray.length(); i < count; i++)
                                    {
                                        JSONObject jsonObject = jArray.getJSONObject(i);

                                        String promedio = "";

                                        // A null or missing "evaluacion" leaves promedio as "".
                                        if(!jsonObject.isNull("evaluacion"))
                                        {
                                            JSONObject eval = jsonObject.getJSONObject("evaluacion");
                                            // For a JSON null, optString returns the text "null",
                                            // hence the check below. Example: "4.6667" gives "4.6"
                                            // and "5" stays "5".
                                            String promedioVal = eval.optString("promedio");

                                            // Keep at most the first three characters of the average
                                            if(!promedioVal.equalsIgnoreCase("null"))
                                                promedio = promedioVal.substring(0, Math.min(3, promedioVal.length()));
                                        }

                                        // optString yields "" for any missing field, so a partial
                                        // row still builds a Citas.
                                        citasAdapter.addItem(new Citas(jsonObject.optString("codigoAgenda"), jsonObject.optString("codigoPaciente"),
                                                jsonObject.optString("descripcion"), jsonObject.optString("doctor"),
                                                jsonObject.optString("estado"), jsonObject.optString("fechaCita"),
                                                jsonObject.optString("horaCita"), jsonObject.optString("unidad"),promedio,jsonObject.optString("color"), jsonObject.optString("tipoCita"), jsonObject.optString("confirmada")));
                                    }
                                }
                                else
                                {
                                    peticion = jObject.getJSONObject("peticion");
                                    mensajeVacio = peticion.getString("mensaje");
                                }

                                // Zero rows (an empty array or no "object") switch the overlay
                                // from loading to the empty image and message.
                                if(citasAdapter.getCount() == 0)
                                {
                                    tv_emptystate.setVisibility(View.VISIBLE);
                                    iv_emptystate.setVisibility(View.VISIBLE);
                                    pb_cargando.setVisibility(View.INVISIBLE);
                                    tv_emptystate.setText(mensajeVacio);
                                }

                                // Scales the list from 0 to full size around its centre over 300
                                // ms with overshoot, replayed on every successful load.
                                ScaleAnimation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                                anim.setDuration(300);

                                anim.setInterpolator(new OvershootInterpolator());
                                anim.setAnimationListener(new Animation.AnimationListener()
                                {
                                    @Override
                                    public void onAnimationStart(Animation animation) {}

                                    @Override
                                    public void onAnimationEnd(Animation animation) {}

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {}
                                });

                                citasList.startAnimation(anim);

                                mSwipeRefreshLayout.setRefreshing(false);
                                // Rows were added through addItem, so the ListView is told to
                                // redraw once all of them are in.
                                citasAdapter.notifyDataSetChanged();
                            }
                            else
                            {
                                peticion = jObject.getJSONObject("peticion");
                                mSwipeRefreshLayout.setRefreshing(false);
                                Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();

                                // For the code "ERR-001", besides the toast, the fragment calls
                                // mainActivity.cerrarSesion().
                                if(peticion.getString("codigo").equalsIgnoreCase("ERR-001"))
                                    mainActivity.cerrarSesion();
                            }
                        }
                        catch (JSONException e)
                        {
                            // A malformed body stops the swipe spinner and shows a generic toast;
                            // the overlay keeps its current text.
                            mSwipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e)
                    {
                        // Any HTTP error or timeout stops the swipe spinner and replaces the
                        // loading overlay with the error text. Every status code shows the same
                        // toast.
                        mSwipeRefreshLayout.setRefreshing(false);
                        tv_emptystate.setVisibility(View.VISIBLE);
                        iv_emptystate.setVisibility(View.VISIBLE);
                        pb_cargando.setVisibility(View.INVISIBLE);
                        tv_emptystate.setText("Ocurrió un problema en el servidor.");

                        if (statusCode == 404)
                            Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();

                        else if (statusCode == 500)
                            Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();

                        else
                            Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * GETs the units and builds the spinner rows: "TODAS" first, then each unit's nombreUnidad and
     * codigoUnidad in the order received. Errors only update the overlay text and show a toast.
     */
    public void invocarWSUnidades(RequestParams params)
    {
        AsyncHttpClient cliente = new AsyncHttpClient();

        cliente.setMaxRetriesAndTimeout(0, 5000);
        cliente.setTimeout(5000);
        cliente.get(Default.URL_UNIDADES, params,
                new AsyncHttpResponseHandler()
                {
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response)
                    {
                        try
                        {
                            String str = null;
                            try
                            {
                                str = new String(response, "UTF-8");
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                e.printStackTrace();
                            }

                            JSONArray jArray;
                            JSONObject peticion;
                            JSONObject jObject = new JSONObject(str);
                            JSONObject jObjectPeticion = jObject.getJSONObject("peticion");
                            boolean exito = jObjectPeticion.getBoolean("exito");

                            if (exito)
                            {
                                if(!jObject.isNull("object"))
                                {
                                    jArray = jObject.getJSONArray("object");

                                    int count = jArray.length();
                                    // Added before the loop so position 0 means all units (code
                                    // ""), with names and codes aligned index by index.
                                    nombres.add("TODAS");
                                    codigos.add("");

                                    for (int i = 0; i < count; i++)
                                    {
                                        JSONObject jsonObject = jArray.getJSONObject(i);

                                        nombres.add(jsonObject.optString("nombreUnidad"));
                                        codigos.add(jsonObject.optString("codigoUnidad"));
                                    }
                                    spinnerAdapter.notifyDataSetChanged();

                                    if(codigos.size() == 0)
                                    {
                                        Toast.makeText(mainActivity.getApplicationContext(), "Sin unidades", Toast.LENGTH_LONG).show();
                                    }
                                    else
                                    {
                                        // Position 0 is "TODAS", so the first appointments load
                                        // uses the empty unit code.
                                        unidadSeleccionada = codigos.get(0);
                                        unidadesSpinner.setSelection(0);
                                    }
                                }
                                else
                                {
                                    // With no units, the spinner stays empty and no appointments
                                    // request is made; the server's message appears in the overlay
                                    // and a toast.
                                    peticion = jObject.getJSONObject("peticion");
                                    pb_cargando.setVisibility(View.INVISIBLE);
                                    tv_emptystate.setText(peticion.getString("mensaje"));
                                    Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                peticion = jObject.getJSONObject("peticion");
                                pb_cargando.setVisibility(View.INVISIBLE);
                                tv_emptystate.setText(peticion.getString("mensaje"));
                                Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();

                                // Same session handling as the appointments request: "ERR-001"
                                // calls mainActivity.cerrarSesion().
                                if(peticion.getString("codigo").equalsIgnoreCase("ERR-001"))
                                    mainActivity.cerrarSesion();
                            }
                        }
                        catch (JSONException e)
                        {
                            pb_cargando.setVisibility(View.INVISIBLE);
                            tv_emptystate.setText("Ocurrió un problema en el servidor.");
                            // The toast shows the JSON parser's own exception message, not a fixed
                            // text.
                            Toast.makeText(mainActivity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e)
                    {
                        // A failed units request leaves the overlay on the error text, and no
                        // appointments load follows.
                        pb_cargando.setVisibility(View.INVISIBLE);
                        tv_emptystate.setText("Ocurrió un problema en el servidor.");

                        if (statusCode == 404)
                            Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();

                        else if (statusCode == 500)
                            Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();

                        else
                            Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Asks the user to confirm cancelling citaSeleccionada, showing its description, date and
     * time; the message embeds <br> and <b> markup. On "Si" the row's raw JSON is posted to the
     * cancel URL; either answer restores the row button's image.
     */
    public void anularCita()
    {
        if(!NetworkUtil.checkInternet(mainActivity))
        {
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }

        final Alert mAlert = new Alert(getContext(), "error");
        mAlert.setTitle("Anular cita");
        mAlert.setMessage(getString(R.string.verificacionAnular) + " " + citaSeleccionada.getDescripcion() + ", programada para el día " + citaSeleccionada.getFechaCita() + " a las " + citaSeleccionada.getHoraCita() + " HRS? <br><br> <b>" + getString(R.string.accionIrreversible) + "</b>");
        mAlert.setBtnOkText("Si");
        mAlert.setBtNoText("No");
        mAlert.setBtnOkListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mAlert.dismiss();

                // The request body is the selected appointment's JSON exactly as the server sent
                // it, located by codigoAgenda.
                StringEntity entity = obtenerCitaEntity(citaSeleccionada);
                // The query string is built by hand. The token is read from preferences at click
                // time, not from ls_token.
                String url = Default.URL_ANULAR_CITA + "token=" + preferences.getString("token", "") + "&app=INOORTODONCIA&os=ANDROID&version=3.9.4";

                invocarWSAnular(entity, url);

                if (btnSelected != null)
                    btnSelected.setImageResource(R.drawable.cancelarcita);
            }
        });

        mAlert.setBtNoListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mAlert.dismiss();

                if (btnSelected != null)
                    btnSelected.setImageResource(R.drawable.cancelarcita);
            }
        });

        mAlert.show();
        // Button colours are applied after show().
        mAlert.setBtnOkColor(getResources().getColor(R.color.colorBtnOk));
        mAlert.setBtnNoColor(-65536);
    }

    /**
     * POSTs the appointment JSON as application/json. On exito it reloads the list with the full
     * loading state, stores "No posee hora reservada" as the next-appointment text and passes the
     * same text to MainActivity.
     */
    public void invocarWSAnular(StringEntity entity, String url)
    {
        btnSelected.setImageResource(R.drawable.cancelarcita);

        AsyncHttpClient cliente = new AsyncHttpClient();
        cliente.setMaxRetriesAndTimeout(0, 5000);
        cliente.setTimeout(5000);

        cliente.post(mainActivity.getApplicationContext(), url, entity, "application/json", new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                try
                {
                    String str = null;

                    try
                    {
                        str = new String(response, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }

                    JSONObject peticion;
                    JSONObject jObject = new JSONObject(str);
                    JSONObject jObjectPeticion = jObject.getJSONObject("peticion");
                    boolean exito = jObjectPeticion.getBoolean("exito");

                    if (exito)
                    {
                        cargarCitas(false);

                        // commit() writes the preference synchronously before MainActivity is
                        // updated.
                        editor.putString("fechaProximaCita", "No posee hora reservada");
                        editor.commit();

                        mainActivity.actualizarProximaCita("No posee hora reservada");
                        Toast.makeText(mainActivity, "La cita ha sido anulada.", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        peticion = jObject.getJSONObject("peticion");
                        // A refused cancel shows only the server's message; unlike the other
                        // requests, no session check runs here.
                        Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                    }
                }
                catch (JSONException e)
                {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {
                // All failure statuses show the same toast; the list is not reloaded.
                if (statusCode == 404)
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();

                else if (statusCode == 500)
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();

                else
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Linear search of arrayCitas for the first row whose codigoAgenda equals the appointment's,
     * ignoring case ("a12" matches "A12"). Returns that row's JSON text as a UTF-8 StringEntity,
     * or null when nothing matches.
     */
    public StringEntity obtenerCitaEntity( Citas cita )
    {
        StringEntity se = null;

        for (int i = 0, count = arrayCitas.length(); i < count; i++)
        {
            try
            {
                JSONObject jObject = arrayCitas.getJSONObject(i);
                String codigoAgenda = cita.getCodigoAgenda();

                if (codigoAgenda.equalsIgnoreCase(jObject.optString("codigoAgenda")))
                {
                    String str = jObject.toString();
                    se = new StringEntity(str, "UTF-8");
                    break;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return se;
    }

    /**
     * Check-in sends no request here and does no connectivity check. On "Si" it packs idAgenda,
     * tipoCita and ficha into a JSON string under the bundle key "objeto" and opens fragment 108
     * through MainActivity.
     */
    public void registrarIngreso()
    {
        final Alert mAlert = new Alert(this.getContext(), "");
        mAlert.setTitle("Registrar ingreso");
        mAlert.setIcon(getResources().getDrawable(R.drawable.ingreso));
        mAlert.setMessage(getString(R.string.verificacionIngreso) + " " + citaSeleccionada.getDescripcion() + ", programada para el dia: " + citaSeleccionada.getFechaCita() + " a las: " + citaSeleccionada.getHoraCita() + "? <br><br> <b>" + getString(R.string.accionIrreversible) + "</b>");
        mAlert.setBtnOkText("Si");
        mAlert.setBtNoText("No");
        mAlert.setBtnOkListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mAlert.dismiss();

                try
                {
                    JSONObject jsonobject = new JSONObject();
                    jsonobject.put("idAgenda", citaSeleccionada.getCodigoAgenda());
                    jsonobject.put("tipoCita", citaSeleccionada.getTipoCita());
                    jsonobject.put("ficha", ls_ficha);

                    Bundle bundle = new Bundle();
                    bundle.putString("objeto", jsonobject.toString());

                    // The receiving fragment gets the payload as a string and must parse it as
                    // JSON.
                    mainActivity.openFragmentBundle(108, bundle);

                    if (btnSelected != null)
                        btnSelected.setImageResource(R.drawable.ingreso);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });

        mAlert.setBtNoListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mAlert.dismiss();

                if (btnSelected != null)
                    btnSelected.setImageResource(R.drawable.ingreso);
            }
        });

        mAlert.show();
        mAlert.setBtnOkColor(getResources().getColor(R.color.colorBtnOk));
        mAlert.setBtnNoColor(-65536);
    }

    /**
     * Asks the user to confirm attendance at citaSeleccionada. On "Si" it fills paramsAsistencia
     * with the app fields and token and calls invocarWSConfirmarAsistencia; either answer restores
     * the row button's image.
     */
    public void confirmarAsistencia()
    {
        if(!NetworkUtil.checkInternet(mainActivity))
        {
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }

        final Alert mAlert = new Alert(getContext(), "exito");
        mAlert.setTitle("Confirmación");
        mAlert.setMessage(getString(R.string.verificacionAsistencia) + " " + citaSeleccionada.getDescripcion() + ", programada para el dia: " + citaSeleccionada.getFechaCita() + " a las: " + citaSeleccionada.getHoraCita() + "? <br><br> <b>" + getString(R.string.accionIrreversible) + "</b>");
        mAlert.setBtnOkText("Si");
        mAlert.setBtNoText("No");
        mAlert.setBtnOkListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mAlert.dismiss();

                paramsAsistencia.put("app", "INOORTODONCIA");
                paramsAsistencia.put("os", "ANDROID");
                paramsAsistencia.put("version", "3.9.4");
                // Uses ls_token, read during the last onCreateView.
                paramsAsistencia.put("token", ls_token);

                btnSelected.setImageResource(R.drawable.confirmarcita);
                invocarWSConfirmarAsistencia(paramsAsistencia);

                if( btnSelected != null)
                    btnSelected.setImageResource(R.drawable.confirmarcita);
            }
        });

        mAlert.setBtNoListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mAlert.dismiss();

                if( btnSelected != null )
                    btnSelected.setImageResource(R.drawable.confirmarcita);
            }
        });

        mAlert.show();
        mAlert.setBtnOkColor(getResources().getColor(R.color.colorBtnOk));
        mAlert.setBtnNoColor(-65536);
    }

    /**
     * POSTs to the confirm URL with the selected appointment's codigoAgenda appended, sending
     * params as the request body. On exito it reloads the list in refresh mode, so the rows are
     * replaced without the full loading overlay.
     */
    public void invocarWSConfirmarAsistencia( RequestParams params )
    {
        btnSelected.setImageResource(R.drawable.confirmarcita);

        AsyncHttpClient cliente = new AsyncHttpClient();
        cliente.setMaxRetriesAndTimeout(0, 5000);
        cliente.setTimeout(5000);

        cliente.post(Default.URL_CONFIRMAR_ASISTENCIA + citaSeleccionada.getCodigoAgenda()+"?", params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                try
                {
                    String str = null;

                    try
                    {
                        str = new String(response, "UTF-8");
                    }
                    catch( UnsupportedEncodingException e )
                    {
                        e.printStackTrace();
                    }

                    JSONObject peticion;
                    JSONObject jObject = new JSONObject(str);
                    JSONObject jObjectPeticion = jObject.getJSONObject("peticion");
                    boolean exito = jObjectPeticion.getBoolean("exito");

                    if (exito)
                    {
                        cargarCitas(true);
                        Toast.makeText(mainActivity.getApplicationContext(), "La asistencia ha sido confirmada.", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        peticion = jObject.getJSONObject("peticion");
                        Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();

                        // A session error ("ERR-001") calls mainActivity.cerrarSesion() and resets
                        // the row button's image.
                        if(peticion.getString("codigo").equalsIgnoreCase("ERR-001"))
                        {
                            mainActivity.cerrarSesion();
                            btnSelected.setImageResource(R.drawable.confirmarcita);
                        }
                    }
                }
                catch (JSONException e)
                {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    btnSelected.setImageResource(R.drawable.confirmarcita);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {
                // Logs the throwable before the toast; the response body is not read.
                Log.d("onFailure", String.valueOf(e));

                if (statusCode == 404)
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();

                else if (statusCode == 500)
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();

                else
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * With nothing selected, unidadSeleccionada keeps its last value.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Maps the spinner position to its unit code, for example position 0 to "" for "TODAS". It
     * then reloads the appointments with the full loading state.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        unidadSeleccionada = codigos.get(position);
        unidadesSpinner.setSelection(position);
        cargarCitas(false);
    }

    /**
     * The single-argument row callback opens the detail fragment (id 103) with the row's Citas
     * stored as a Serializable under "Cita".
     */
    @Override
    public void onButtonClickListner(int position, View v)
    {
        Citas item = (Citas) citasAdapter.getItem(position);

        Bundle bundle = new Bundle();
        bundle.putSerializable("Cita", item);
        mainActivity.openFragmentBundle(103, bundle);
    }

    /**
     * Stores the row and button that fired, then routes by action id, ignoring case. Any other id
     * only updates that shared selection.
     */
    @Override
    public void onButtonClickListner(String id, View btn, int position)
    {
        citaSeleccionada = (Citas) citasAdapter.getItem(position);
        btnSelected = (ImageButton) btn;

        if (id.equalsIgnoreCase("ANULAR"))
            anularCita();

        else if (id.equalsIgnoreCase("CONFIRMAR"))
            confirmarAsistencia();

        else if (id.equalsIgnoreCase("INGRESAR"))
            registrarIngreso();
    }
}
