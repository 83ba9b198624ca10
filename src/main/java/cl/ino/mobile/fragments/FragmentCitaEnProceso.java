/*
 * Shows the live progress of one clinic appointment, chosen by the idAgenda argument, and keeps it
 * current by polling. onCreateView wires the views and calls cargarCita. cargarCita sends the
 * patient file, token and idAgenda to invocarWSCitaCompleta, whose response handler fills the
 * texts and moves the progress bar through the phases. For the cash-desk and box phases that
 * handler also calls invocarWSUbicacionMapa to fetch map images that mostrarMapa later shows. One
 * main-thread Handler drives two repeating tasks: a one-second clock of time spent at the clinic,
 * formatted by actualizarContador, and a six-second reload of the appointment. onPause and
 * onResume stop and restart the reload, and onDestroy removes both tasks.
 */
package cl.ino.mobile.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.activity.WebViewActivity;
import cl.ino.mobile.model.Citas;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.Alert;
import cl.ino.mobile.utils.Utility;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.warkiz.widget.IndicatorSeekBar;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * State lives in fields because the response handlers, timers and click listeners all run later on
 * the main thread and read what the last response stored.
 */
public class FragmentCitaEnProceso extends Fragment {

  private MainActivity mainActivity;
  private ProgressDialog prgDialog;
  private SharedPreferences preferences;

  private View rootView;
  /**
   * Rebuilt from each successful reload and read by the rating button and the payment link, so it
   * is null until the first successful response.
   */
  private Citas cita;
  private HtmlTextView html_tv_cobro;
  private TextView tv_tiempo_en_ino, tv_doctor, tv_fase_3, tv_fase_4, tv_fase_5;
  private IndicatorSeekBar barra_progreso;
  /**
   * deuda is the amount owed in the last response, and a value above zero shows the payment link.
   * faseCita is the numeric patient state that decides how far the progress bar and phase views
   * advance.
   */
  private int deuda, faseCita;
  private Button btn_calificar_cita;
  private ImageView iv_fase_0, iv_fase_1, iv_fase_2, iv_fase_3, iv_fase_4;
  private Handler handler;
  private ImageButton btn_mapa_box, btn_mapa_caja;
  private TextView tv_descripcion_cita, tv_dia_cita, tv_hora_cita, tv_fecha_cita, tv_especialidad_cita;
  private TextView tv_hora_ingreso, tv_hora_fase_caja, tv_hora_fase_doctor, tv_ubicacion_caja, tv_ubicacion_box, tv_hora_salida, tv_con_atraso, tv_sin_atraso, tv_caja, tv_box;
  private LinearLayout espereCajaView, infoCajaView, espereBoxView, infoBoxView;
  private CardView boxCardView, doctorCardView;
  private TextView tv_sin_deuda;
  /**
   * idAgenda comes from the fragment arguments and is sent with every reload. The piso/zona values
   * are filled by the appointment response and the map URLs by the location responses. All of them
   * are read only when a map dialog opens.
   */
  private String idAgenda, zonaBox, pisoBox, zonaCaja, pisoCaja, urlMapaCaja, urlMapaBox, urlMapaBoxGral, urlMapaCajaGral;
  /**
   * Holds the HH:MM:SS text last written into tv_tiempo_en_ino, or null before the first write;
   * actualizarContador searches for it and replaces it on the next tick.
   */
  private String tiempo;
  /**
   * contadorIniciado keeps later reloads from seeding and posting the clock again; servicioCargado
   * marks that the reload loop has been set up, which onResume checks before reposting it.
   */
  private boolean contadorIniciado;
  private boolean servicioCargado;
  /**
   * Milliseconds elapsed since the entry time, seeded once from the first response and then
   * advanced by 1000 on each clock tick rather than re-read from the device clock.
   */
  private long tiempoEnIno;
  private Runnable runnableCronometro, runnableCallService;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    tiempo = null;
    contadorIniciado = false;
    servicioCargado = false;
    tiempoEnIno = 0;
    // Bound to the main looper, so both runnables run on the UI thread and may touch views
    // directly; removeCallbacks on this same handler is what stops them.
    handler = new Handler(Looper.getMainLooper());
    // Adds one second per tick to the seeded value and reposts itself until a finished appointment
    // (phase 5 or above) or onDestroy removes it.
    runnableCronometro = new Runnable() {
      @Override public void run() {
        tiempoEnIno += 1000;
        actualizarContador();
        handler.postDelayed(this, 1000);
      }
    };
    // Reloads the appointment and reposts itself every 6000 ms until onPause or onDestroy removes it.
    runnableCallService = new Runnable() {
      public void run() {
        cargarCita();
        handler.postDelayed(this, 6000);
      }
    };
  }

  /**
   * Inflates the layout once, reads idAgenda, shows a loading dialog that the first response
   * hides, sets the listeners and starts the first load. It also hides the activity's alert
   * button, which onDestroy shows again.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mainActivity = (MainActivity) getActivity();
    preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
    Bundle bundle = getArguments();
    // A dialog left from an earlier view creation is dismissed before the reference is replaced,
    // so the old one is not left on screen.
    if (prgDialog != null) {
      prgDialog.dismiss();
    }
    prgDialog = new ProgressDialog(mainActivity);
    prgDialog.setMessage("Cargando...");
    prgDialog.show();
    // Without arguments, as after the payment link clears them, idAgenda keeps the value from an
    // earlier creation, which is null on the first one.
    if (bundle != null) {
      idAgenda = bundle.getString("idAgenda");
      idAgenda = bundle.getString("idAgenda");
    }
    // The inflated view is kept in rootView, so a later onCreateView returns the same views and
    // skips these lookups; the listeners below are still set again each time.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_cita_en_proceso, container, false);
      barra_progreso = rootView.findViewById(R.id.indicatorAlineador);
      iv_fase_0 = (ImageView) rootView.findViewById(R.id.fase0);
      iv_fase_1 = (ImageView) rootView.findViewById(R.id.fase1);
      iv_fase_2 = (ImageView) rootView.findViewById(R.id.fase2);
      iv_fase_3 = (ImageView) rootView.findViewById(R.id.fase3);
      iv_fase_4 = (ImageView) rootView.findViewById(R.id.fase4);
      tv_fase_3 = rootView.findViewById(R.id.estadoFase3TextView);
      tv_fase_4 = rootView.findViewById(R.id.estadoFase4TextView);
      tv_fase_5 = rootView.findViewById(R.id.estadoFase5TextView);
      tv_descripcion_cita = (TextView) rootView.findViewById(R.id.textViewDescripcionCita);
      tv_dia_cita = (TextView) rootView.findViewById(R.id.textViewDiaCita);
      tv_hora_cita = (TextView) rootView.findViewById(R.id.textViewHoraCita);
      tv_fecha_cita = (TextView) rootView.findViewById(R.id.textViewFechaCita);
      tv_especialidad_cita = (TextView) rootView.findViewById(R.id.textViewEspecialidadCita);
      tv_caja = (TextView) rootView.findViewById(R.id.textViewCaja);
      tv_box = (TextView) rootView.findViewById(R.id.textViewNumeroBox);
      tv_tiempo_en_ino = (TextView) rootView.findViewById(R.id.textViewTiempoEnIno);
      tv_doctor = (TextView) rootView.findViewById(R.id.textViewDrCita);
      tv_hora_ingreso = (TextView) rootView.findViewById(R.id.textViewHoraIngreso);
      tv_hora_fase_caja = (TextView) rootView.findViewById(R.id.textViewHoraCaja);
      tv_hora_fase_doctor = (TextView) rootView.findViewById(R.id.textViewHoraBox);
      tv_hora_salida = (TextView) rootView.findViewById(R.id.textViewHoraSalida);
      tv_con_atraso = (TextView) rootView.findViewById(R.id.textViewAtraso);
      tv_sin_atraso = (TextView) rootView.findViewById(R.id.textViewSinAtraso);
      tv_ubicacion_caja = (TextView) rootView.findViewById(R.id.textViewUbicacionCaja);
      tv_ubicacion_box = (TextView) rootView.findViewById(R.id.textViewUbicacionBox);
      btn_mapa_caja = (ImageButton) rootView.findViewById(R.id.imageButtonMapaCaja);
      btn_mapa_box = (ImageButton) rootView.findViewById(R.id.imageButtonMapaBox);
      btn_calificar_cita = (Button) rootView.findViewById(R.id.calificarCitaButton);
      html_tv_cobro = (HtmlTextView) rootView.findViewById(R.id.textViewDeudaCita);
      tv_sin_deuda = (TextView) rootView.findViewById(R.id.textViewSinDeuda);
      infoCajaView = (LinearLayout) rootView.findViewById(R.id.infoCajaLayout);
      espereCajaView = (LinearLayout) rootView.findViewById(R.id.espereLlamadoCajaLayout);
      infoBoxView = (LinearLayout) rootView.findViewById(R.id.infoBoxLayout);
      espereBoxView = (LinearLayout) rootView.findViewById(R.id.espereLlamadoBoxLayout);
      boxCardView = rootView.findViewById(R.id.boxCardView);
      doctorCardView = rootView.findViewById(R.id.doctorCardView);
    }
    // Both map buttons start disabled and are enabled only by invocarWSUbicacionMapa once it
    // receives a non-empty map URL.
    btn_mapa_box.setEnabled(false);
    btn_mapa_caja.setEnabled(false);
    // La barra de progreso solo muestra el estado, no acepta interacción
    barra_progreso.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });

    // Each phase icon opens a fixed info dialog built from string resources; none depends on
    // server data, so they work before the first response.
    iv_fase_0.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Alert dialog = new Alert(getContext(), "info");
        dialog.setTitle(getResources().getString(R.string.titulo_fase_reserva));
        dialog.setMessage(getResources().getString(R.string.msg_fase_reserva));
        dialog.setPositiveButton("Ok");
        dialog.setBtnOkListener(null);
        dialog.setIcon(getResources().getDrawable(R.drawable.ic_calendario_color));
        dialog.show();
      }
    });

    iv_fase_1.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Alert dialog = new Alert(getContext(), "info");
        dialog.setTitle(getResources().getString(R.string.titulo_fase_ingreso));
        dialog.setMessage(getResources().getString(R.string.msg_fase_ingreso));
        dialog.setPositiveButton("Ok");
        dialog.setBtnOkListener(null);
        dialog.setIcon(getResources().getDrawable(R.drawable.ic_recepcionista));
        dialog.show();
      }
    });

    iv_fase_2.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Alert dialog = new Alert(getContext(), "info");
        dialog.setTitle(getResources().getString(R.string.titulo_fase_cajas));
        dialog.setMessage(getResources().getString(R.string.msg_fase_cajas));
        dialog.setPositiveButton("Ok");
        dialog.setBtnOkListener(null);
        dialog.setIcon(getResources().getDrawable(R.drawable.ic_caja_operador));
        dialog.show();
      }
    });

    iv_fase_3.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Alert dialog = new Alert(getContext(), "info");
        dialog.setTitle(getResources().getString(R.string.titulo_fase_atencion));
        dialog.setMessage(getResources().getString(R.string.msg_fase_atencion));
        dialog.setPositiveButton("Ok");
        dialog.setBtnOkListener(null);
        dialog.setIcon(getResources().getDrawable(R.drawable.ic_dentista_operador));
        dialog.show();
      }
    });

    iv_fase_4.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Alert dialog = new Alert(getContext(), "info");
        dialog.setTitle(getResources().getString(R.string.titulo_fase_final));
        dialog.setMessage(getResources().getString(R.string.msg_fase_final));
        dialog.setPositiveButton("Ok");
        dialog.setBtnOkListener(null);
        dialog.setIcon(getResources().getDrawable(R.drawable.ic_goal_finish_svgrepo_com));
        dialog.show();
      }
    });

    // Option 1 makes mostrarMapa use the cash-desk map data, and option 2 the box map data.
    btn_mapa_caja.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        mostrarMapa(1);
      }
    });

    btn_mapa_box.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        mostrarMapa(2);
      }
    });

    //btn listener
    btn_calificar_cita.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // The rating button is enabled only from phase 5 on, so a response has set cita before
        // this can run.
        Bundle bundle = new Bundle();
        bundle.putSerializable("Cita", cita);
        mainActivity.openFragmentBundle(103, bundle);
      }
    });

    html_tv_cobro.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The grey background marks the tap; onResume restores the bordered background when the
        // user comes back from the payment screen.
        html_tv_cobro.setBackgroundColor(getResources().getColor(R.color.colorBackgroundGris1));
        // Each path segment of the payment address comes from a patient value saved in
        // preferences, the current debt or the appointment unit; a missing preference becomes an
        // empty segment.
        String urlPagoWeb = "https://portal.example/DentPaciente-web/#/pagoRapido/" + preferences.getString("rut", "") + "/" + preferences.getString("ficha", "") + "/" + preferences.getString("nombres", "") + " " + preferences.getString("apellidoPaterno", "") + "/" + deuda + "/" + cita.getUnidad() + "/" + "APP";
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("flagPagoWeb", true);
        intent.putExtra("urlPagoWeb", urlPagoWeb);
        startActivity(intent);
        // Clearing the arguments makes a later onCreateView find no bundle and keep the current
        // idAgenda.
        setArguments(null);
      }
    });
    // First load; its response seeds the clock and sets up the repeating reload.
    cargarCita();
    mainActivity.backInit();

    //esconder botón de alerta
    View alerta = (View) mainActivity.findViewById(R.id.fab_alerta);
    // The activity's alert button stays hidden while this screen exists; onDestroy makes it
    // visible again.
    alerta.setVisibility(View.INVISIBLE);

    return rootView;
  }

  /**
   * Builds the reload request by appending the patient file number to the base URL and passing the
   * token and idAgenda as query parameters. The call is asynchronous and returns at once, so every
   * result arrives in invocarWSCitaCompleta's handler. The reload runnable calls this too, so
   * every poll goes through here.
   */
  private void cargarCita() {
    String StrURL = Default.URL_CITA_COMPLETA + preferences.getString("ficha", "");
    RequestParams params = new RequestParams();
    params.put("app", "INOORTODONCIA");
    params.put("os", "ANDROID");
    params.put("version", "3.9.4");
    params.put("token", preferences.getString("token", ""));
    params.put("idAgenda", idAgenda);
    invocarWSCitaCompleta(params, StrURL);
  }

  /**
   * Sends one GET and applies the result on the main thread. Success with exito true redraws the
   * screen from the "object" field. exito false shows the server message and ends the session on
   * code ERR-001. Unparseable JSON or any HTTP failure shows a generic message and, if this screen
   * is showing, pops it off the back stack.
   */
  public void invocarWSCitaCompleta(RequestParams params, String StrURL) {
    AsyncHttpClient client = new AsyncHttpClient();
    // Zero retries, so one failed attempt goes straight to onFailure; the request gives up after
    // the 10000 ms timeout set next.
    client.setMaxRetriesAndTimeout(0, 5000);
    client.setTimeout(10000);
    client.get(StrURL, params, new AsyncHttpResponseHandler() {

      @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        // A response that arrives after the fragment has left its activity is dropped before any
        // view or the dialog is touched.
        if (getContext() == null) {
          return;
        }
        try {
          String responseJSON = null;
          try {
            responseJSON = new String(responseBody, "UTF-8");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          String codigo;
          Boolean exito;
          // A missing key makes the org.json getters throw JSONException, which skips the
          // remaining steps and jumps to the catch block.
          JSONObject respuesta = new JSONObject(responseJSON);
          JSONObject peticion = respuesta.getJSONObject("peticion");
          JSONObject auxiliar = respuesta.getJSONObject("object");
          exito = peticion.getBoolean("exito");
          if (exito == true) {
            if (auxiliar != null) {
              // The appointment object is rebuilt on every poll. The unit code is set separately
              // from codUnidad and is what the payment link sends.
              cita = Citas.buildCitaFromPush(auxiliar);
              cita.setUnidad(auxiliar.getString("codUnidad"));
              pisoCaja = auxiliar.getString("pisoCaja");
              zonaCaja = auxiliar.getString("zonaCaja");
              pisoBox = auxiliar.getString("pisoBox");
              zonaBox = auxiliar.getString("zonaBox");
              deuda = auxiliar.getInt("cobro");
              mainActivity.getSupportActionBar().setTitle("Cita en proceso");
              tv_fecha_cita.setText(auxiliar.getString("fechaCita"));
              tv_hora_cita.setText(auxiliar.getString("horaCita"));
              tv_doctor.setText(auxiliar.getString("doctor"));
              // A doctor value of "-" means none is assigned yet, so the doctor card is hidden.
              if (!"-".equals(tv_doctor.getText())) {
                doctorCardView.setVisibility(View.VISIBLE);
              } else {
                doctorCardView.setVisibility(View.GONE);
              }
              tv_descripcion_cita.setText(auxiliar.getString("descripcion"));
              tv_caja.setText(auxiliar.getString("numeroCaja"));
              tv_box.setText(auxiliar.getString("numeroBox"));
              tv_ubicacion_box.setText(pisoBox + " / " + zonaBox);
              tv_ubicacion_caja.setText(pisoCaja + " / " + zonaCaja);
              // The placeholder stays in the view's text only until the first replacement, so
              // later polls leave the first unit name in place.
              String especialidad = tv_especialidad_cita.getText().toString().replace("{unidad}", auxiliar.getString("unidad"));
              tv_especialidad_cita.setText(especialidad);

              // Only a positive debt shows the payment link, with the amount formatted as Chilean
              // pesos; zero or a negative value shows the no-debt text instead.
              if (deuda>0){
                NumberFormat defaultFormat = NumberFormat.getCurrencyInstance(new Locale("es", "CL"));
                html_tv_cobro.setVisibility(View.VISIBLE);
                tv_sin_deuda.setVisibility(View.GONE);
                String deudaPaciente = getResources().getString(R.string.paciente_con_deuda).replace("{monto}", defaultFormat.format(deuda));
                html_tv_cobro.setHtml(deudaPaciente);
              }else{
                html_tv_cobro.setVisibility(View.GONE);
                tv_sin_deuda.setVisibility(View.VISIBLE);
              }

              String dia = Utility.Fechas.obtenerDiaSemanaByFechaStr(auxiliar.getString("fechaCita"));
              tv_dia_cita.setText(dia);

              LocalTime horaIngreso = null;
              LocalTime horaCitaLocal = null;
              // java.time needs API level 26, so on older devices neither the clock nor the delay
              // message is set.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                horaIngreso = LocalTime.parse(auxiliar.getString("horaIngreso"));
                horaCitaLocal = LocalTime.parse(auxiliar.getString("horaCita"));
                if (!contadorIniciado) {
                  // Seeded from the entry time: entry at 09:30 with the device at 10:45 gives 75
                  // minutes, 4500000 ms. abs keeps the value positive if the device time is
                  // earlier than entry.
                  tiempoEnIno = Duration.between(horaIngreso, LocalTime.now()).abs().toMillis();
                  actualizarContador();
                  handler.postDelayed(runnableCronometro, 1000);
                  contadorIniciado = true;
                }
              }
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Takes the gap between entry and appointment time in whole minutes; appointment
                // 10:00 with entry 09:45 gives "15 minutos", and exactly one minute uses the
                // singular.
                Duration duration = Duration.between(horaIngreso, horaCitaLocal).abs();
                String tiempoReal;
                if (duration.toMinutes() == 1) {
                  tiempoReal = duration.toMinutes() + " minuto";
                } else {
                  tiempoReal = duration.toMinutes() + " minutos";
                }
                // When the appointment time is later than entry, the "sin atraso" text is shown.
                // When it is earlier, the "con atraso" text is shown. When they are equal, a fixed
                // on-time message is shown.
                if (horaCitaLocal.isAfter(horaIngreso)) {
                  tv_sin_atraso.setVisibility(View.VISIBLE);
                  tv_con_atraso.setVisibility(View.GONE);
                  String sinAtraso = tv_sin_atraso.getText().toString().replace("{tiempo}", tiempoReal);
                  tv_sin_atraso.setText(sinAtraso);
                } else if (horaCitaLocal.isBefore(horaIngreso)) {
                  tv_sin_atraso.setVisibility(View.GONE);
                  tv_con_atraso.setVisibility(View.VISIBLE);
                  String conAtraso = tv_con_atraso.getText().toString().replace("{tiempo}", tiempoReal);
                  tv_con_atraso.setText(conAtraso);
                } else {
                  tv_sin_atraso.setVisibility(View.VISIBLE);
                  tv_con_atraso.setVisibility(View.GONE);
                  tv_sin_atraso.setText(getResources().getString(R.string.ingreso_en_horario));
                }
              }
              //inicializamos flag de barra de progreso
              faseCita = Integer.parseInt(auxiliar.getString("estadoPaciente"));

              //Inicio/Reserva Q0
              if (faseCita >= 1) {
                // Phases are tested cumulatively, so a higher phase runs every lower block and the
                // last setProgress wins; phase 4 sets 0, 25, 50 and then 75. The phase is
                // estadoPaciente parsed as an integer, and phase 0 or below leaves the bar where
                // it was.
                barra_progreso.setProgress(0);
              }
              //Ingreso Box Q1
              if (faseCita >= 2) {
                //actualizamos barra
                barra_progreso.setProgress(25);

                //Cargar ingreso paciente a la unidad hora
                tv_hora_ingreso.setText(auxiliar.getString("horaIngreso"));
                tv_hora_ingreso.setVisibility(View.VISIBLE);

                //Cargar zona de caja de espera
                espereCajaView.setVisibility(View.VISIBLE);
                infoCajaView.setVisibility(View.GONE);
                // The first child of the waiting layout is the text that receives the cash-desk
                // zone, so that child must stay first in the layout.
                TextView tvzonaCaja = (TextView) espereCajaView.getChildAt(0);
                // Up to phase 3 the zone is shown; from phase 4 the cash desk is past and a fixed
                // message replaces it.
                if (faseCita <= 3) {
                  tvzonaCaja.setText(auxiliar.getString("zonaCaja"));
                } else {
                  //fase de caja ya superada
                  tvzonaCaja.setText(getResources().getString(R.string.msg_bypass_caja));
                }
              } else {
                //ocultar hora de ingreso
                tv_hora_ingreso.setVisibility(View.INVISIBLE);
              }

              //Llamada caja Q2 Caja
              if (faseCita >= 3) {
                //actualizamos barra
                barra_progreso.setProgress(50);
                tv_hora_fase_caja.setText(auxiliar.getString("horaLlamadoCaja"));
                // A location id of "N/A" means no cash desk is assigned. The call time text is
                // still set, but the card and views keep their previous visibility and no map is
                // requested.
                if (!"N/A".equals(auxiliar.getString("idUbicacionCaja"))) {
                  boxCardView.setVisibility(View.VISIBLE);
                  tv_hora_fase_caja.setVisibility(View.VISIBLE);
                  espereCajaView.setVisibility(View.GONE);
                  infoCajaView.setVisibility(View.VISIBLE);
                  // Requests the cash-desk map on each poll that reaches this branch; its response
                  // may enable the map button.
                  invocarWSUbicacionMapa(auxiliar.getString("idUbicacionCaja"), 1);

                }
                tv_fase_3.setVisibility(View.VISIBLE);
                // Exactly in phase 3 the server's estado text is shown; in later phases a fixed
                // label takes its place.
                if (faseCita == 3) {
                  tv_fase_3.setText(auxiliar.getString("estado"));
                } else {
                  tv_fase_3.setText("RCP/ASR");
                }
              } else {
                tv_hora_fase_caja.setVisibility(View.INVISIBLE);
                //Volver espera de caja
                espereCajaView.setVisibility(View.VISIBLE);
                infoCajaView.setVisibility(View.GONE);
                boxCardView.setVisibility(View.GONE);
              }
              //Llamada doctor Q3 Doctor
              if (faseCita >= 4) {
                //actualizamos barra
                barra_progreso.setProgress(75);
                tv_hora_fase_doctor.setText(auxiliar.getString("horaLlamadoBox"));
                // A call time of "-" means the box has not called the patient yet, so the waiting
                // view stays and no box map is requested.
                if (!"-".equals(tv_hora_fase_doctor.getText())) {
                  tv_hora_fase_doctor.setVisibility(View.VISIBLE);
                  espereBoxView.setVisibility(View.GONE);
                  infoBoxView.setVisibility(View.VISIBLE);
                  invocarWSUbicacionMapa(auxiliar.getString("idUbicacionBox"), 2);

                } else {
                  tv_hora_fase_doctor.setVisibility(View.INVISIBLE);
                  espereBoxView.setVisibility(View.VISIBLE);
                  infoBoxView.setVisibility(View.GONE);
                }
                tv_fase_4.setVisibility(View.VISIBLE);
                if (faseCita == 4) {
                  tv_fase_4.setText(auxiliar.getString("estado"));
                } else {
                  tv_fase_4.setText("ASG/DRV");
                }
              }
              //Finalizacion de sesion Q4 Final sesión
              if (faseCita >= 5) {
                //actualizamos barra
                barra_progreso.setProgress(100);
                //Calificar servicio ino
                tv_fase_5.setText(auxiliar.getString("estado"));
                // From phase 5 the visit is over. Rating is enabled, the server's total time
                // tiempoIno replaces the live clock text, and the clock runnable is removed so it
                // cannot write over that text.
                tv_fase_5.setVisibility(View.VISIBLE);
                btn_calificar_cita.setEnabled(true);
                btn_calificar_cita.setAlpha(1f);
                tv_tiempo_en_ino.setText(getResources().getString(R.string.msg_tiempo_en_clinica).replace("{tiempo}", auxiliar.getString("tiempoIno")));
                tv_hora_salida.setText(auxiliar.getString("horaFinSesion"));
                tv_hora_salida.setVisibility(View.VISIBLE);
                handler.removeCallbacks(runnableCronometro);
              } else {
                // Before phase 5 the rating button is disabled and dimmed to 40% opacity.
                btn_calificar_cita.setEnabled(false);
                btn_calificar_cita.setAlpha(.4f);
                tv_hora_salida.setVisibility(View.INVISIBLE);
              }
              // The reload loop is set up only once. If the screen is showing, the first poll
              // comes 5000 ms after this response; otherwise servicioCargado still becomes true
              // and onResume posts it. After that the runnable reposts itself every 6000 ms.
              if (!servicioCargado) {
                if (isResumed()) {
                  handler.postDelayed(runnableCallService, 5000);
                }
                servicioCargado = true;
              }
            }
          } else {
            // exito false shows the server's message; code ERR-001, compared ignoring case, ends
            // the session through the activity.
            Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
            codigo = peticion.getString("codigo");
            if (codigo.equalsIgnoreCase("ERR-001")) {
              mainActivity.cerrarSesion();
            }
          }
        } catch (JSONException e) {
          Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();

          e.printStackTrace();
          // The dialog is hidden, not dismissed; dismissal happens in onDestroy or when
          // onCreateView replaces it.
          if (prgDialog.isShowing()) {
            prgDialog.hide();
          }
          // Any unparseable response closes this screen, while it is the one shown.
          if (isResumed()) {
            mainActivity.getSupportFragmentManager().popBackStack();
          }
        }
        // Reached after success, after exito false and after a parse error, so the loading dialog
        // closes in all three cases.
        if (prgDialog.isShowing()) {
          prgDialog.hide();
        }
      }

      @Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        if (statusCode == 404) {
          Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
        } else if (statusCode == 500) {
          Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
        }
        if (prgDialog.isShowing()) {
          prgDialog.hide();
        }
        // Every failure status gets the same message, and the screen is closed while it is shown.
        if (isResumed()) {
          mainActivity.getSupportFragmentManager().popBackStack();
        }
      }

    });

  }

  /**
   * Fetches the map data for one location id and stores it for mostrarMapa. Option 1 fills the
   * cash-desk URLs, option 2 fills the box URLs, and any other value stores nothing. The matching
   * button is enabled at full opacity only when mapaUbicacion is non-empty, and is otherwise
   * disabled at 40%. Errors only show a message, and this call never leaves the screen.
   */
  private void invocarWSUbicacionMapa(String idUbicacion, int opcion) {
    AsyncHttpClient client = new AsyncHttpClient();
    client.setMaxRetriesAndTimeout(0, 5000);
    // Uses a 5000 ms timeout, shorter than the appointment call, and likewise no retries.
    client.setTimeout(5000);
    String StrURL = Default.URL_GET_UBICACION_BY_ID + idUbicacion;
    RequestParams params = new RequestParams();
    params.put("app", "INOORTODONCIA");
    params.put("os", "ANDROID");
    params.put("version", "3.9.4");
    params.put("token", preferences.getString("token", ""));
    client.get(StrURL, params, new AsyncHttpResponseHandler() {

      @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
          String responseJSON = null;
          try {
            responseJSON = new String(responseBody, "UTF-8");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          String codigo;
          Boolean exito;
          JSONObject respuesta = new JSONObject(responseJSON);
          JSONObject peticion = respuesta.getJSONObject("peticion");
          JSONObject stCitasjson = respuesta.getJSONObject("object");
          exito = peticion.getBoolean("exito");

          if (exito == true) {
            if (opcion == 1) {
              urlMapaCaja = stCitasjson.getString("mapaUbicacion");
              urlMapaCajaGral = stCitasjson.getString("mapaGral");
              if (urlMapaCaja != null && !"".equals(urlMapaCaja)) {
                btn_mapa_caja.setEnabled(true);
                btn_mapa_caja.setAlpha(1f);
              } else {
                btn_mapa_caja.setEnabled(false);
                btn_mapa_caja.setAlpha(.4f);
              }
            } else if (opcion == 2) {
              urlMapaBox = stCitasjson.getString("mapaUbicacion");
              urlMapaBoxGral = stCitasjson.getString("mapaGral");
              if (urlMapaBox != null && !"".equals(urlMapaBox)) {
                btn_mapa_box.setEnabled(true);
                btn_mapa_box.setAlpha(1f);
              } else {
                btn_mapa_box.setEnabled(false);
                btn_mapa_box.setAlpha(.4f);
              }
            }
          } else {
            Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
            codigo = peticion.getString("codigo");
            if (codigo.equalsIgnoreCase("ERR-001")) {
              mainActivity.cerrarSesion();
            }
          }
        } catch (JSONException e) {
          Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();

          e.printStackTrace();
        }
        // Also hides the loading dialog, which has an effect only if it is still showing.
        if (prgDialog.isShowing()) {
          prgDialog.hide();
        }
      }

      // A failure leaves the button state unchanged, so a map button enabled by an earlier poll
      // stays enabled.
      @Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        if (statusCode == 404) {
          Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
        } else if (statusCode == 500) {
          Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
        }
        if (prgDialog.isShowing()) {
          prgDialog.hide();
        }
      }

    });

  }

  /**
   * Builds and shows a modal with the floor and zone text and a map picture loaded through
   * Picasso. Option 1 uses the cash-desk values, and any other value uses the box values. The
   * modal opens on the general map, and the zoom button switches to the detailed location image
   * and back.
   */
  private void mostrarMapa(int opcion) {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
    View vista = getLayoutInflater().inflate(R.layout.modal_mostrar_mapa, null);

    ImageView modalImageView = vista.findViewById(R.id.imageViewBotonVerUbicacion);
    ImageButton cerrarButton = vista.findViewById(R.id.cerrarButton);
    ImageButton zoomButton = vista.findViewById(R.id.zoomButton);

    String urlFoto;

    Button verUbicacionButton = vista.findViewById(R.id.verMiUbicacionButton);
    TextView zonaMapaTextView = vista.findViewById(R.id.zonaMapaTextView);
    String piso, zona;
    String urlGral;
    if (opcion == 1) {
      piso = pisoCaja;
      zona = zonaCaja;
      urlGral = urlMapaCajaGral;
      urlFoto = urlMapaCaja;
    } else {
      piso = pisoBox;
      zona = zonaBox;
      urlGral = urlMapaBoxGral;
      urlFoto = urlMapaBox;
    }
    zonaMapaTextView.setText(piso + " / " + zona);
    Picasso.with(getContext()).load(urlGral).into(modalImageView);

    // A one-element array gives the anonymous listener a flag it can change, because captured
    // locals must be effectively final; false means the general map is shown.
    final boolean[] zoomActivado = { false };

    dialogBuilder.setView(vista);
    final AlertDialog dialog = dialogBuilder.create();

    zoomButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (!zoomActivado[0]) {
          Picasso.with(getContext()).load(urlFoto).into(modalImageView);
          zoomButton.setImageResource(R.drawable.ic_zoom_out);
          zoomActivado[0] = true; // Cambiar el estado a activado
        } else {
          Picasso.with(getContext()).load(urlGral).into(modalImageView);
          zoomButton.setImageResource(R.drawable.ic_zoom_in);
          zoomActivado[0] = false; // Cambiar el estado a desactivado
        }
      }
    });

    verUbicacionButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        mainActivity.openFragment(2000);
      }
    });

    cerrarButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dialog.dismiss();
      }
    });

    // A transparent window background lets the layout's own shape show in place of the default
    // dialog frame.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.show();
  }

  /**
   * Writes tiempoEnIno as HH:MM:SS into tv_tiempo_en_ino by text replacement. The first call
   * replaces the {tiempo} placeholder, and later calls replace the previous time stored in tiempo.
   * Hours wrap at 24.
   */
  private void actualizarContador() {
    // Calcular las horas, minutos y segundos
    int segundos = (int) (tiempoEnIno / 1000) % 60;
    // Example: 3725000 ms is 3725 s, which gives 5 seconds, 62 % 60 = 2 minutes and 1 hour, shown
    // as 01:02:05.
    int minutos = (int) ((tiempoEnIno / (1000 * 60)) % 60);
    int horas = (int) ((tiempoEnIno / (1000 * 60 * 60)) % 24);
    // Formatear el tiempo en formato "HH:MM:SS"
    @SuppressLint("DefaultLocale") String tiempoFormateado = String.format("%02d:%02d:%02d", horas, minutos, segundos);
    // Actualizar el TextView
    if (tiempo == null) {
      // Replacing by value relies on the old time text appearing in the view exactly as stored in
      // tiempo.
      tv_tiempo_en_ino.setText(tv_tiempo_en_ino.getText().toString().replace("{tiempo}", tiempoFormateado));
    } else {
      tv_tiempo_en_ino.setText(tv_tiempo_en_ino.getText().toString().replace(tiempo, tiempoFormateado));
    }
    // The next search text is read back as characters 11 to 18 of the shown text, so the template
    // must place {tiempo} at index 11 for the eight-character time to be found again.
    tiempo = tv_tiempo_en_ino.getText().toString().substring(11, 19);
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  /**
   * Lets the activity restore its menu when this screen is detached.
   */
  @Override public void onDetach() {
    super.onDetach();
    mainActivity.menuInit();
  }

  /**
   * Only the reload stops while paused; the clock runnable stays posted and keeps counting.
   */
  @Override public void onPause() {
    super.onPause();
    handler.removeCallbacks(runnableCallService);
  }

  /**
   * The reload is reposted only after the first response has set it up; before that, the first
   * response schedules it itself.
   */
  @Override public void onResume() {
    super.onResume();
    if (servicioCargado) {
      handler.postDelayed(runnableCallService, 6000);
    }
    // Restores the debt view's bordered look after the grey tap highlight. The padding is set
    // after the background because setting a background can change a view's padding.
    html_tv_cobro.setBackground(getResources().getDrawable(R.drawable.bordes_alineadores_terminados));
    html_tv_cobro.setPadding(15, 15, 15, 15);
  }

  /**
   * Removes both runnables so neither touches views after destruction, dismisses the dialog and
   * shows the activity's alert button that onCreateView hid.
   */
  @Override public void onDestroy() {
    super.onDestroy();
    handler.removeCallbacks(runnableCronometro);
    handler.removeCallbacks(runnableCallService);
    if (prgDialog != null) {
      prgDialog.dismiss();
    }
    //mostrar botón de alerta
    View alerta = (View) mainActivity.findViewById(R.id.fab_alerta);
    alerta.setVisibility(View.VISIBLE);
  }
}
