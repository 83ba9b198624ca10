/*
 * Shows the professional staff list fetched from a web service, with an empty-state panel for
 * loading, no connection, no data and errors. onCreateView inflates the view once and starts the
 * first load, and pull-to-refresh calls cargarStaff again. cargarStaff checks connectivity,
 * installs a fresh empty adapter and builds the request parameters. invocarWS sends the GET and
 * appends rows from the JSON reply to that adapter. The adapter field is shared by both methods,
 * and it must be replaced before each request because responses only append.
 */
package cl.ino.mobile.fragments;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.StaffProfesionalesAdapter;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.model.StaffProfesional;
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

public class FragmentStaffProfesionales extends Fragment {

    private MainActivity mainActivity;
    private View rootView;
    private ListView staffList;
    private StaffProfesionalesAdapter staffProfesionalesAdapter;
    private SharedPreferences preferences;
    private TextView tv_emptystate;
    private ImageView iv_emptystate;
    private RelativeLayout rl_emptystate;
    private ProgressBar pb_cargando;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set on every call, so the title is restored when returning to this screen.
        mainActivity.getSupportActionBar().setTitle("Staff profesional");

        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);


        // Views are looked up and the first load is started only on the first call; a reused
        // rootView shows the previously loaded list without a new request.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_staffprofesionales, container, false);
            staffList = (ListView) rootView.findViewById(R.id.listStaff_listado);
            tv_emptystate = (TextView) rootView.findViewById(R.id.textViewEmptyState);
            rl_emptystate = (RelativeLayout) rootView.findViewById(R.id.rl_empty_state);
            pb_cargando = (ProgressBar) rootView.findViewById(R.id.progressBarCargando);
            iv_emptystate = (ImageView) rootView.findViewById(R.id.imageViewEmptyState);
            // The ListView shows rl_emptystate whenever its adapter has no rows, so loading,
            // offline and error messages all appear through that panel.
            staffList.setEmptyView(rl_emptystate);


            mSwipeRefreshLayout = rootView.findViewById(R.id.staff_swipe_refresh_layout);

            // Initial loading state: text and progress bar visible, image hidden.
            tv_emptystate.setVisibility(View.VISIBLE);
            iv_emptystate.setVisibility(View.INVISIBLE);
            pb_cargando.setVisibility(View.VISIBLE);
            tv_emptystate.setText("Cargando información...");

            cargarStaff();
        }


        // Set on every call, replacing the previous listener, so refresh also works when the view
        // is reused.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                cargarStaff();
            }
        });


        staffList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        return rootView;
    }

    public void cargarStaff() {


        // Offline: the spinner and refresh indicator stop and no request is sent.
        if (!NetworkUtil.checkInternet(mainActivity)) {//si no hay conexión a internet
            pb_cargando.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);


            // With no rows shown yet, the empty panel switches to the no-connection image and
            // text; if rows are already listed they stay visible and a dialog informs the user
            // instead.
            if (staffList.getCount() == 0) {
                tv_emptystate.setVisibility(View.VISIBLE);
                iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
                iv_emptystate.setVisibility(View.VISIBLE);
                tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
            } else {
                NetworkUtil.mostrarDialog(mainActivity);
            }

            return;
        }//fin checkInternet


        // A new empty adapter is installed before each request because onSuccess only appends;
        // keeping the old one would duplicate every row on refresh.
        staffProfesionalesAdapter = new StaffProfesionalesAdapter(mainActivity, new ArrayList<StaffProfesional>());
        staffList.setAdapter(staffProfesionalesAdapter);

        preferences.getString("ficha", "");
        // Parameters identify the app, platform and app version, plus the session token from
        // preferences, which is empty if none was stored.
        RequestParams rp = new RequestParams();
        rp.put("app", "INOORTODONCIA");
        rp.put("os", "ANDROID");
        rp.put("version", "3.9.4");
        rp.put("token", preferences.getString("token", ""));


        invocarWS(rp);
    }


    public void invocarWS(RequestParams rp) {

        AsyncHttpClient client = new AsyncHttpClient();
        // With zero retries and a 5000 ms timeout, an unanswered request ends in onFailure after
        // about five seconds.
        client.setMaxRetriesAndTimeout(0, 5000); //evita que el cliente vuelva a llamar una vez no se obtiene respuesta de la llamada
        client.setTimeout(5000);
        client.get(Default.URL_STAFF_PROFESIONAL, rp, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Default empty-state text; replaced by the server's mensaje when the reply
                // carries no object.
                String mensajeVacio = "No hay información para mostrar";
                try {

                    String response = null;
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // The reply is read as an object holding a peticion block (exito, mensaje,
                    // codigo) and an object field with the staff array or null.
                    JSONObject obj = new JSONObject(response);
                    Log.d("fotoo", response);
                    JSONObject peticion = obj.getJSONObject("peticion");
                    Log.d("peticion", String.valueOf(peticion.getBoolean("exito")));
                    Log.d("peticion", String.valueOf(obj.get("object").toString()));

                    if (peticion.getBoolean("exito")) {
                        Log.d("peticion", "exito");//es attr de WS

                        // The field is compared through its string form, so a JSON null counts as
                        // no data.
                        if (!obj.get("object").toString().equalsIgnoreCase("null")) {
                            Log.d("peticion", "!obj.get(");

                            // get the array of items
                            JSONArray array = obj.getJSONArray("object");
                            StaffProfesional staffProfesional = null;


                            // loop over objects in the array
                            final int count = array.length();
                            // Each element needs a fotos object; one without it throws
                            // JSONException and is skipped, while the remaining elements are still
                            // added. Both photo arguments use fotoChica.
                            for (int i = 0; i < count; i++) {

                                JSONObject sproObj = array.getJSONObject(i);
                                try {
                                    JSONObject fotos = sproObj.getJSONObject("fotos");
                                    staffProfesional = new StaffProfesional(
                                            sproObj.optString("cargo"),
                                            sproObj.optString("nombreCompleto"),
                                            fotos.optString("fotoChica"),
                                            sproObj.optString("universidad"),
                                            fotos.optString("fotoChica")
                                    );


                                    staffProfesionalesAdapter.addItem(staffProfesional);

                                } catch (JSONException e1) {
                                }
                            }


                        } else {//cuando attr=object es null
                            Log.d("peticion", "!obj.elseelseelseelse(");
                            mensajeVacio = peticion.getString("mensaje");

                        }

                    } else {
                        // When exito is false, the server's message is shown as a toast; code
                        // ERR-001 also ends the session through MainActivity.
                        Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();


                        if (peticion.getString("codigo").equalsIgnoreCase("ERR-001")) {
                            mainActivity.cerrarSesion();
                        }

                    }


                    //manejo de JSON END
                } catch (JSONException e) {
                    // A malformed reply shows a generic toast; rows added before the error stay in
                    // the adapter.
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

                // Checked after every successful reply: with zero rows the panel shows
                // mensajeVacio, i.e. the default text for an empty array or a failed request, or
                // the server's mensaje when object was null.
                if (staffProfesionalesAdapter.getCount() == 0) {
                    tv_emptystate.setVisibility(View.VISIBLE);
                    iv_emptystate.setVisibility(View.VISIBLE);
                    pb_cargando.setVisibility(View.INVISIBLE);
                    tv_emptystate.setText(mensajeVacio);
                }


                // Scales the list from zero to full size around its centre over 300 ms,
                // overshooting slightly before settling.
                ScaleAnimation anim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setDuration(300);
                anim.setInterpolator(new OvershootInterpolator());
                anim.setAnimationListener(new Animation.AnimationListener() {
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
                staffList.startAnimation(anim);


                // The refresh indicator is cleared and the adapter is notified once, after all
                // rows have been added.
                mSwipeRefreshLayout.setRefreshing(false);

                staffProfesionalesAdapter.notifyDataSetChanged();

            }//fin onSuccess


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // An HTTP error or timeout shows a server-problem text in the empty panel; because
                // cargarStaff already swapped in an empty adapter, the panel appears even if rows
                // were listed before.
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

        });  //término WS
    }

}
