/*
 * Shows an orthodontic treatment summary fetched from a remote service. onCreateView reads the
 * token and record id from shared preferences and starts invocarWSResumenTO. On success, its
 * handler builds a ResumenTO from the response and fills the views held in a ViewHolder. Those
 * views are two read-only IndicatorSeekBar bars, a tab strip and several date texts. A single
 * ProgressDialog covers each request, and onDestroyView cancels the stored request and drops the
 * cached view. invocar repeats the same request and view filling without keeping a handle.
 */
package cl.ino.mobile.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.model.ResumenTO;
import cl.ino.mobile.utils.Alert;

import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.warkiz.widget.IndicatorSeekBar;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Teleortodoncia
 */
public class FragmentHomeTeleortodoncia extends Fragment {

    /**
     * Inflated once and kept between onCreateView calls. onDestroyView sets it to null so the next
     * onCreateView inflates again and refills the holder.
     */
    private View rootView;
    private MainActivity mainActivity;
    /**
     * Created in onCreate from the activity and shared by both request methods. It is shown before
     * each request and dismissed in every callback path and in onDestroyView.
     */
    private ProgressDialog prgDialog;
    private SharedPreferences preferences;
    /**
     * Read from the "inoPreferences" file on each onCreateView. Each falls back to an empty string
     * when the key is missing. The token is sent as a query parameter and ficha is appended to the
     * service URL.
     */
    private String ls_token, ficha;
    /**
     * Created with the fragment. Its view references are assigned only when rootView is inflated,
     * so the response handlers must run after onCreateView.
     */
    private ViewHolder holder = new ViewHolder();
    /**
     * Replaced on each successful response. The reminder click listener reads this field when it
     * is clicked, so it shows the latest dates.
     */
    private ResumenTO resumenTO = new ResumenTO();
    /**
     * Set only by invocarWSResumenTO, so onDestroyView can cancel that request.
     */
    private RequestHandle requestHandle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the hosting activity to be a MainActivity. Preferences, resources,
        // toasts and cerrarSesion all go through this reference.
        mainActivity = (MainActivity) getActivity();
        prgDialog = new ProgressDialog(mainActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After a config-free return to this fragment, the existing view is reused and only the
        // data request below is repeated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home_teleortodoncia, container, false);
            holder.progreso = rootView.findViewById(R.id.custom_text);
            holder.avance = rootView.findViewById(R.id.avance);
            holder.progresoSubsecuencia = rootView.findViewById(R.id.progresoSubsecuencia);
            holder.tabSubsecuencia = rootView.findViewById(R.id.tabs_subs);
            holder.fechaCambioSubsecuencia = rootView.findViewById(R.id.fechaCambioSub);
            holder.fechaProximaCita = rootView.findViewById(R.id.fechaProximaCitaTO);
            holder.fechaUltimaCita = rootView.findViewById(R.id.fechaUltimaCitaTO);
        }
        // Runs on every onCreateView, even with a cached view, so a changed token or ficha is
        // picked up before the request.
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        ls_token = preferences.getString("token", "");
        ficha = preferences.getString("ficha", "");
        // Started on each view creation, so returning to this screen reloads the summary and shows
        // the progress dialog again.
        invocarWSResumenTO();
        return rootView;
    }

    /**
     * Issues a GET to the summary URL for the current ficha with app, os, version and token
     * parameters. It keeps the RequestHandle so the request can be cancelled, and fills the views
     * from the JSON reply.
     */
    public void invocarWSResumenTO() {
        prgDialog.setMessage("Cargando...");
        prgDialog.show();

        RequestParams rp = new RequestParams();
        rp.put("app", "INOORTODONCIA");
        rp.put("os", "ANDROID");
        rp.put("version", "3.9.4");
        rp.put("token", ls_token);

        AsyncHttpClient client = new AsyncHttpClient();
        // Zero retries, so a failed request reaches onFailure at once. Connect and response
        // timeouts are both 5000 ms.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        requestHandle = client.get(Default.URL_GET_RESUMEN_TO + ficha, rp, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any missing "peticion", "codigo", "mensaje" or "exito" key throws JSONException,
                // which ends in the generic server-problem toast.
                try {
                    String contentType = "UTF-8";
                    String responseBodyString = null;
                    try {
                        // The body bytes are decoded as UTF-8 before JSON parsing.
                        responseBodyString = new String(responseBody, contentType);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonObjectResponse = new JSONObject(responseBodyString);
                    JSONObject jsonObjectPeticion = jsonObjectResponse.getJSONObject("peticion");
                    String codigo = jsonObjectPeticion.getString("codigo");
                    String mensaje = jsonObjectPeticion.getString("mensaje");
                    boolean exito = jsonObjectPeticion.getBoolean("exito");
                    // When exito is true but the code is not OK-002 or "object" is null, no view
                    // changes and no message is shown. Only the dialog is dismissed.
                    if (exito) {
                        if ("OK-002".equalsIgnoreCase(codigo)) {
                            if (!jsonObjectResponse.isNull("object")) {
                                JSONObject jsonObjectObject = jsonObjectResponse.getJSONObject("object");
                                resumenTO = ResumenTO.build(jsonObjectObject);
                                // One label per tick. For example, a total of 5 gives [initial,
                                // "", "", "", final], so only the first and last ticks show text.
                                // Each text is the installation date with its first three
                                // characters removed. A total of 1 hits only the i == 0 branch.
                                String[] labels = new String[resumenTO.getSecuenciaTotal()];
                                for (int i = 0; i < resumenTO.getSecuenciaTotal(); i++) {
                                    if (i == 0)
                                        labels[i] = resumenTO.getFechaInstalacionInicial().substring(3);
                                    else if (i == resumenTO.getSecuenciaTotal() - 1)
                                        labels[i] = resumenTO.getFechaInstalacionFinal().substring(3);
                                    else
                                        labels[i] = "";
                                }
                                // The bar runs from 1 to the total, with one tick per step in the
                                // sequence. The current position is set as progress, and user
                                // dragging is disabled so the bar only displays.
                                holder.progreso.setMin(1);
                                holder.progreso.setMax(resumenTO.getSecuenciaTotal());
                                holder.progreso.setTickCount(resumenTO.getSecuenciaTotal());
                                holder.progreso.customTickTexts(labels);
                                // Shown as current over total, for example "7/20".
                                holder.avance.setText(resumenTO.getSecuenciaActual() + "/" + resumenTO.getSecuenciaTotal());
                                Drawable d = mainActivity.getResources().getDrawable(R.drawable.ic_diente, null);
                                holder.progreso.setThumbDrawable(d);
                                holder.progreso.setProgress(resumenTO.getSecuenciaActual());
                                holder.progreso.setUserSeekAble(false);

                                // The ResumenTO getters are compared to the text "null", ignoring
                                // case, to detect absent dates. Each absent date is shown as a
                                // dash.
                                if (!resumenTO.getFechaProximaCita().equalsIgnoreCase("null")) {
                                    holder.fechaProximaCita.setText("Próxima cita: " + resumenTO.getFechaProximaCita());
                                } else {
                                    holder.fechaProximaCita.setText("-");
                                }
                                if (!resumenTO.getFechaUltimaCita().equalsIgnoreCase("null")) {
                                    holder.fechaUltimaCita.setText("Última cita: " + resumenTO.getFechaUltimaCita());
                                } else {
                                    holder.fechaUltimaCita.setText("-");
                                }

                                // The second bar has a fixed 0 to 30 range and shows days since
                                // the last installation. Its two tick texts are the last and next
                                // installation dates, or a dash when one is absent.
                                holder.progresoSubsecuencia.setMin(0);
                                holder.progresoSubsecuencia.setMax(30);

                                holder.progresoSubsecuencia.setProgress(resumenTO.getDiasUltimaInstalacion());
                                labels = new String[2];
                                if (!resumenTO.getFechaUltimaInstalacion().equalsIgnoreCase("null"))
                                    labels[0] = resumenTO.getFechaUltimaInstalacion();
                                else
                                    labels[0] = "-";
                                if (!resumenTO.getFechaProximaInstalacion().equalsIgnoreCase("null"))
                                    labels[1] = resumenTO.getFechaProximaInstalacion();
                                else
                                    labels[1] = "-";
                                holder.progresoSubsecuencia.customTickTexts(labels);
                                holder.progresoSubsecuencia.setUserSeekAble(false);

                                //Fecha de cambio de subsecuencia
                                if (!resumenTO.getFechaCambioSubsecuencia().equalsIgnoreCase("null")) {
                                    // The text is set on every response, but the click listener
                                    // below is attached only when a date exists.
                                    holder.fechaCambioSubsecuencia.setText(resumenTO.getFechaCambioSubsecuencia());
                                } else {
                                    holder.fechaCambioSubsecuencia.setText("-");
                                }

                                //Tab Subsecuencia actual:
                                if (resumenTO.getSubSecuenciaActual().equalsIgnoreCase("A"))
                                    holder.tabSubsecuencia.getTabAt(0).select();
                                else if (resumenTO.getSubSecuenciaActual().equalsIgnoreCase("B"))
                                    holder.tabSubsecuencia.getTabAt(1).select();

                                //setOnClick:
                                if (!resumenTO.getFechaCambioSubsecuencia().equalsIgnoreCase("null")) {
                                    // A tap opens a reminder alert quoting the change date. A null
                                    // OK listener is passed for the single Ok button.
                                    holder.fechaCambioSubsecuencia.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Alert alert = new Alert(getContext(), "exito");
                                            alert.setTitle("Recordatorio");
                                            alert.setMessage("Recuerda que debes cambiar al alineador B el día " + resumenTO.getFechaCambioSubsecuencia()  + ".");
                                            alert.setPositiveButton("Ok");
                                            alert.setBtnOkListener(null);
                                            alert.show();
                                        }
                                    });
                                }

                            }
                        }
                    } else {
                        // A failed request shows the server's message. Code ERR-001 also calls
                        // cerrarSesion on the activity.
                        Toast.makeText(mainActivity.getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
                        if (codigo.equalsIgnoreCase("ERR-001")) {
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                // Runs after both the normal and JSONException paths, so the dialog closes
                // whatever the reply contained.
                prgDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // 404, 500 and any other status all end in the same server-problem toast after the
                // dialog is closed.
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

    /**
     * Sends the same request and fills the same views as invocarWSResumenTO. Its RequestHandle is
     * not stored in requestHandle.
     */
    public void invocar() {
        prgDialog.setMessage("Cargando...");
        prgDialog.show();

        RequestParams rp = new RequestParams();
        rp.put("app", "INOORTODONCIA");
        rp.put("os", "ANDROID");
        rp.put("version", "3.9.4");
        rp.put("token", ls_token);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        // The URL, parameters, timeouts and response handling match invocarWSResumenTO step for
        // step.
        client.get(Default.URL_GET_RESUMEN_TO + ficha, rp, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String contentType = "UTF-8";
                    String responseBodyString = null;
                    try {
                        responseBodyString = new String(responseBody, contentType);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonObjectResponse = new JSONObject(responseBodyString);
                    JSONObject jsonObjectPeticion = jsonObjectResponse.getJSONObject("peticion");
                    String codigo = jsonObjectPeticion.getString("codigo");
                    String mensaje = jsonObjectPeticion.getString("mensaje");
                    boolean exito = jsonObjectPeticion.getBoolean("exito");
                    if (exito) {
                        if ("OK-002".equalsIgnoreCase(codigo)) {
                            if (!jsonObjectResponse.isNull("object")) {
                                JSONObject jsonObjectObject = jsonObjectResponse.getJSONObject("object");
                                resumenTO = ResumenTO.build(jsonObjectObject);
                                // Ticks are labelled only at the ends. For a total of 3, the
                                // labels are [initial, "", final], each with the first three
                                // characters dropped.
                                String[] labels = new String[resumenTO.getSecuenciaTotal()];
                                for (int i = 0; i < resumenTO.getSecuenciaTotal(); i++) {
                                    if (i == 0)
                                        labels[i] = resumenTO.getFechaInstalacionInicial().substring(3);
                                    else if (i == resumenTO.getSecuenciaTotal() - 1)
                                        labels[i] = resumenTO.getFechaInstalacionFinal().substring(3);
                                    else
                                        labels[i] = "";
                                }
                                holder.progreso.setMin(1);
                                holder.progreso.setMax(resumenTO.getSecuenciaTotal());
                                holder.progreso.setTickCount(resumenTO.getSecuenciaTotal());
                                holder.progreso.customTickTexts(labels);
                                holder.avance.setText(resumenTO.getSecuenciaActual() + "/" + resumenTO.getSecuenciaTotal());
                                Drawable d = mainActivity.getResources().getDrawable(R.drawable.ic_diente, null);
                                holder.progreso.setThumbDrawable(d);
                                holder.progreso.setProgress(resumenTO.getSecuenciaActual());
                                holder.progreso.setUserSeekAble(false);

                                if (!resumenTO.getFechaProximaCita().equalsIgnoreCase("null")) {
                                    holder.fechaProximaCita.setText("Próxima cita: " + resumenTO.getFechaProximaCita());
                                } else {
                                    holder.fechaProximaCita.setText("-");
                                }
                                if (!resumenTO.getFechaUltimaCita().equalsIgnoreCase("null")) {
                                    holder.fechaUltimaCita.setText("Última cita: " + resumenTO.getFechaUltimaCita());
                                } else {
                                    holder.fechaUltimaCita.setText("-");
                                }

                                holder.progresoSubsecuencia.setMin(0);
                                holder.progresoSubsecuencia.setMax(30);

                                // Days since the last installation are plotted on the fixed 0 to
                                // 30 bar.
                                holder.progresoSubsecuencia.setProgress(resumenTO.getDiasUltimaInstalacion());
                                labels = new String[2];
                                if (!resumenTO.getFechaUltimaInstalacion().equalsIgnoreCase("null"))
                                    labels[0] = resumenTO.getFechaUltimaInstalacion();
                                else
                                    labels[0] = "-";
                                if (!resumenTO.getFechaProximaInstalacion().equalsIgnoreCase("null"))
                                    labels[1] = resumenTO.getFechaProximaInstalacion();
                                else
                                    labels[1] = "-";
                                holder.progresoSubsecuencia.customTickTexts(labels);
                                holder.progresoSubsecuencia.setUserSeekAble(false);

                                //Fecha de cambio de subsecuencia
                                if (!resumenTO.getFechaCambioSubsecuencia().equalsIgnoreCase("null")) {
                                    holder.fechaCambioSubsecuencia.setText(resumenTO.getFechaCambioSubsecuencia());
                                } else {
                                    holder.fechaCambioSubsecuencia.setText("-");
                                }

                                //Tab Subsecuencia actual:
                                if (resumenTO.getSubSecuenciaActual().equalsIgnoreCase("A"))
                                    holder.tabSubsecuencia.getTabAt(0).select();
                                else if (resumenTO.getSubSecuenciaActual().equalsIgnoreCase("B"))
                                    holder.tabSubsecuencia.getTabAt(1).select();

                                //setOnClick:
                                if (!resumenTO.getFechaCambioSubsecuencia().equalsIgnoreCase("null")) {
                                    // The listener is only set when a change date exists. Once set
                                    // on the view, it stays there until the view is inflated
                                    // again.
                                    holder.fechaCambioSubsecuencia.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Alert alert = new Alert(getContext(), "exito");
                                            alert.setTitle("Recordatorio");
                                            alert.setMessage("Recuerda que debes cambiar al alineador B el día " + resumenTO.getFechaCambioSubsecuencia()  + ".");
                                            alert.setPositiveButton("Ok");
                                            alert.setBtnOkListener(null);
                                            alert.show();
                                        }
                                    });
                                }

                            }
                        }
                    } else {
                        // The server message is shown, and ERR-001 additionally logs the user out
                        // through the activity.
                        Toast.makeText(mainActivity.getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
                        if (codigo.equalsIgnoreCase("ERR-001")) {
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                // Dismisses the dialog on both the parsed and JSONException paths.
                prgDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Each status code leads to the same toast.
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

    @Override
    public void onAttach(Context context) {
        // Only delegates to the superclass.
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the cached view forces a fresh inflate and holder refill on the next
        // onCreateView.
        rootView = null;
        if (requestHandle != null) {
            // Cancels the stored request with interruption allowed. The reference is cleared so a
            // later view starts from a null handle.
            requestHandle.cancel(true);
            requestHandle = null;
        }
        // Closes the dialog in case the request was still running when the view went away.
        prgDialog.dismiss();
    }

    /**
     * Static nested holder for the views looked up once per inflate. The response handlers write
     * into these fields.
     */
    static class ViewHolder {
        /**
         * Overall sequence bar, ranging from 1 to the total step count.
         */
        IndicatorSeekBar progreso;
        TextView avance;
        /**
         * Days bar with a fixed 0 to 30 range and two tick texts.
         */
        IndicatorSeekBar progresoSubsecuencia;
        /**
         * The first tab stands for subsequence A and the second for B.
         */
        TabLayout tabSubsecuencia;
        /**
         * Shows the subsequence change date or a dash. When a date exists it also opens the
         * reminder alert on tap.
         */
        TextView fechaCambioSubsecuencia;
        TextView fechaProximaCita;
        TextView fechaUltimaCita;
    }
}
