/*
 * Shows an appointment passed in as a JSON string argument, posts that same JSON once to the
 * confirmation service, and then offers payment. The arguments give the appointment text under
 * "cita" and an optional "precio". onCreateView fills the labels, calls confirmarHora on first
 * creation, then wires the pay button. For types containing "CON" this goes through a balance
 * lookup; for others it opens an in-app payment page. The balance path runs cargarSaldo,
 * invocarWSSaldo, then on click cargarUrlBase, invocarWSUrlBase and abrirSitioPagos, which opens
 * an external viewer. The token and preferences are loaded in onCreateView, paramsSaldo is shared
 * by both GET requests, and flagCitaReservada is set on confirmation and read in onDetach.
 */
package cl.ino.mobile.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.model.Paciente;
import cl.ino.mobile.model.TutorPaciente;
import cl.ino.mobile.utils.Alert;
import cl.ino.mobile.utils.NetworkUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentConfirmarCita extends Fragment {

	/**
	 * Kept between onCreateView calls so the layout and the view lookups below happen only for the
	 * first view.
	 */
	private View rootView;
    private Button btn_pagar;
    private Button btn_cancelar;
    private Button btn_cerrar;
    private MainActivity mainActivity;
    private TextView tv_unidad;
    private TextView tv_tipo_cita;
    private TextView tv_fecha;
    private TextView tv_hora;
    private TextView tv_observaciones;
    private TextView tv_cita_reservada;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private String url;
    private String ls_token;
    private String stringJsonCita;
    private JSONObject jsonDatos;
    private JSONObject jsonCita;
    private ProgressDialog progressDialog;
    /**
     * Shared by the balance and base-URL requests; each put replaces the same four keys, so
     * repeated calls do not pile up entries.
     */
    private RequestParams paramsSaldo = new RequestParams();
    /**
     * Request body for the confirmation POST, built from the whole argument string rather than the
     * nested "cita" object.
     */
    private StringEntity entity = null;
    private String codUnidad;
    /**
     * Becomes true only after the server accepts the confirmation, and stays true for the rest of
     * this instance.
     */
    private Boolean flagCitaReservada;
    /**
     * Null when the arguments carry no "precio"; it picks the confirmation text and feeds the
     * in-app payment URL.
     */
    private String precio;
    private LinearLayout viewPrecioCitaReservada;
    private TextView tv_precio_cita;
    private String tipoCita;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host to be MainActivity; any other host throws ClassCastException
		// here.
		mainActivity = (MainActivity) getActivity();
		// Created once per instance, shown when the confirmation request starts, and dismissed on
		// its response or on detach.
		progressDialog = new ProgressDialog(mainActivity);
		progressDialog.setMessage(getString(R.string.reservandoHora));
		flagCitaReservada = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view is inflated only once per fragment instance and kept across back-stack returns,
		// but everything after this block runs on every onCreateView. Each return therefore
		// rebinds the buttons; the confirmation is posted only on the first creation.
		boolean vistaNueva = rootView == null;
		if(rootView==null) {
			rootView = inflater.inflate(R.layout.fragment_confirmar_cita,
					container, false);

            btn_pagar = (Button) rootView.findViewById(R.id.buttonPagar);
            btn_cancelar = (Button) rootView.findViewById(R.id.buttonCancelarConfirmacion);
            btn_cerrar = (Button) rootView.findViewById(R.id.buttonCerrar);
            tv_unidad = (TextView) rootView.findViewById(R.id.textViewUnidadConfirmar);
            tv_tipo_cita = (TextView) rootView.findViewById(R.id.textViewTipoCitaConfirmar);
            tv_fecha = (TextView) rootView.findViewById(R.id.textViewFechaConfirmar);
            tv_hora = (TextView) rootView.findViewById(R.id.textViewHoraConfirmar);
            tv_observaciones = (TextView) rootView.findViewById(R.id.textViewObservaciones);
            tv_cita_reservada = (TextView) rootView.findViewById(R.id.textViewHoraConfirmada);
            tv_precio_cita = (TextView) rootView.findViewById(R.id.textViewPrecioCita);
            viewPrecioCitaReservada = (LinearLayout) rootView.findViewById(R.id.viewPrecioCitaReservada);
		}

        // Hidden first so the price row shows only when the current arguments include "precio".
        viewPrecioCitaReservada.setVisibility(View.GONE);

        mainActivity.getSupportActionBar().setTitle(R.string.titulo_confirmar_cita);

        // Re-read on each view creation; a missing token yields an empty string, which is still
        // placed in every request.
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        editor = preferences.edit();
        ls_token = preferences.getString("token", "");

        //URL_CONFIRMAR_HORA
        url = Default.URL_CONFIRMAR_HORA +
                "app=INOORTODONCIA&version=3.9.4&token="+ls_token+"&os=ANDROID";


        Bundle bundle = getArguments();
        if (bundle != null) {
            stringJsonCita = bundle.getString("cita");
            // A "precio" of "15000" shows "$15000" and makes both the price row and the pay button
            // visible.
            if (bundle.getString("precio") != null) {
                tv_precio_cita.setText("$" + bundle.getString("precio"));
                precio = bundle.getString("precio");
                viewPrecioCitaReservada.setVisibility(View.VISIBLE);
                btn_pagar.setVisibility(View.VISIBLE);
            } else {
                viewPrecioCitaReservada.setVisibility(View.GONE);
                btn_pagar.setVisibility(View.GONE);
            }

            entity = new StringEntity(stringJsonCita, "UTF-8");

            // On a parse error only a toast appears, and jsonCita keeps its earlier value, which
            // is null on first creation.
            try {
                jsonDatos = new JSONObject(stringJsonCita);
                jsonCita = jsonDatos.getJSONObject("cita");

                // optString gives an empty string for absent keys, so missing fields leave blank
                // labels instead of throwing.
                codUnidad = jsonCita.optString("codUnidad");
                tv_unidad.setText(jsonCita.optString("unidad"));
                tv_tipo_cita.setText(jsonCita.optString("descripcion"));
                tv_fecha.setText(jsonCita.optString("fechaCita"));
                tv_hora.setText(jsonCita.optString("horaCita"));
                tv_observaciones.setText(jsonDatos.optString("observaciones"));

            } catch (JSONException e) {
                Toast.makeText(mainActivity, e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

        // The vistaNueva guard keeps a return from the back stack from posting the confirmation a
        // second time; an empty argument string skips it too.
        if (vistaNueva && !stringJsonCita.equalsIgnoreCase("")) {
            confirmarHora();
        }

        try {
            // getString throws when "tipoCita" is missing; the catch then leaves tipoCita
            // unchanged, null on first creation.
            tipoCita = jsonCita != null ? jsonCita.getString("tipoCita") : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The substring test is case-sensitive, so only an uppercase "CON" anywhere in the value
        // selects the balance path. That path sets no listener here; the balance response sets the
        // button's visibility and click action later.
        if (tipoCita != null && tipoCita.contains("CON")) {
            cargarSaldo();
        } else {
            // The click reads the precio field when tapped, so it uses the price from the latest
            // arguments.
            btn_pagar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // Segments are joined by "/", and the name segment is nombres, a space,
                        // then apellidoPaterno. For rut R, ficha F, names A and B, price P and
                        // unit U, the path ends "R/F/A B/P/U/APP". Missing preferences leave empty
                        // segments.
                        String urlPagar = "https://pacientes.portal.example/DentPaciente-web/#/pagoRapido/" +
                                preferences.getString("rut", "") + "/" +
                                preferences.getString("ficha", "") + "/" +
                                preferences.getString("nombres", "") + " " +
                                preferences.getString("apellidoPaterno", "") + "/" +
                                precio + "/" +
                                (jsonCita != null ? jsonCita.optString("codUnidad", "") : "") + "/" +
                                "APP";
                        // Navigation waits until the user taps the alert's button.
                        final Alert alert = new Alert(mainActivity, "exito");
                        alert.setMessage("Iniciando pago via Webpay");
                        alert.setTitle("Redireccionando");
                        alert.setPositiveButton("Entendido");
                        alert.setBtnOkListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                alert.dismiss();

                                Bundle b = new Bundle();
                                b.putString("urlPagoRapido", urlPagar);
                                // The built URL reaches the next screen only through the
                                // "urlPagoRapido" bundle entry.
                                mainActivity.openFragmentBundle(10, b);

                            }
                        });
                        alert.show();
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(mainActivity, "No application can handle this request."
                                + " Please install a webbrowser",  1);
                        anfe.printStackTrace();
                    }
                }
            });
        }

        btn_cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves this screen without waiting for any pending request.
                mainActivity.openFragment(10);
            }
        });

		return rootView;
	}

    public void cargarSaldo() {
        // With no connection only the dialog is shown and no request is made.
        if (!NetworkUtil.checkInternet(mainActivity)) {
            NetworkUtil.mostrarDialog(mainActivity);

        } else {
            paramsSaldo.put("app", "INOORTODONCIA");
            paramsSaldo.put("os", "ANDROID");
            paramsSaldo.put("version", "3.9.4");
            paramsSaldo.put("token", ls_token);
            // The ficha goes into the request path, not the query parameters.
            invocarWSSaldo(paramsSaldo, preferences.getString("ficha", ""));
        }
    }

    public void invocarWSSaldo(RequestParams params, String ficha) {
        AsyncHttpClient client = new AsyncHttpClient();
        // No extra attempts are made, so a single 5-second timeout ends the call in onFailure.
        client.setMaxRetriesAndTimeout(0, 5000); //0 intentos adicionales y 5 segundos de timeout
        client.setTimeout(5000);

        client.get(Default.URL_SALDO + ficha + "/1/", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] header, byte[] response) {
                String s = null;
                try {
                    // UTF-8 is always supported by Java, so the catch is not expected to run.
                    s = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {
                    JSONObject jsonResult = new JSONObject(s);
                    JSONObject jsonPeticion = jsonResult.getJSONObject("peticion");
                    // The server reports the outcome in "peticion.exito" even on an HTTP success.
                    if (jsonPeticion.getBoolean("exito")) {

                        String saldoParseo = "";
                        double saldo = 0;
                        // A null "object" changes nothing, so the button keeps the visibility set
                        // from "precio".
                        if (!jsonResult.isNull("object")) {
                            JSONObject jsonObject = jsonResult.getJSONObject("object");
                            saldoParseo = jsonObject.optString("saldo");
                            // An empty "saldo" becomes "0" and hides the button; "1500" parses to
                            // 1500.0, which is above zero and shows it.
                            saldoParseo = (saldoParseo.equalsIgnoreCase("") ? "0" : saldoParseo);
                            saldo = Double.parseDouble(saldoParseo);

                            if (saldo > 0) {
                                btn_pagar.setVisibility(View.VISIBLE);
                                // Replaces any earlier listener. A click starts the base-URL fetch
                                // and calls openFragment(10) at once, without waiting for the
                                // response.
                                btn_pagar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        cargarUrlBase();
                                        mainActivity.openFragment(10);
                                    }
                                });
                            } else {
                                btn_pagar.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(),
                                jsonPeticion.getString("mensaje"), 1).show();
                        // The code "ERR-001" additionally closes the session after the message is
                        // shown.
                        if (jsonPeticion.getString("codigo").equalsIgnoreCase("ERR-001")) {
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un error al intentar ingresar. Intente nuevamente",
                            1).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] header, byte[] errorResponse,
                                  Throwable e) {
                // Every status code leads to the same toast; the code only selects which branch
                // shows it.
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", 1).show();
                } else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", 1).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", 1).show();
                }
            }
        });
    }

    public void cargarUrlBase() {
        // Same connection check as cargarSaldo; offline means no request.
        if(!NetworkUtil.checkInternet(mainActivity)) {
            NetworkUtil.mostrarDialog(mainActivity);
        } else {
            // Overwrites the same keys that cargarSaldo put into the shared params.
            paramsSaldo.put("token", ls_token);
            paramsSaldo.put("app", "INOORTODONCIA");
            paramsSaldo.put("os", "ANDROID");
            paramsSaldo.put("version", "3.9.4");
            invocarWSUrlBase(paramsSaldo);
        }
    }

    public void invocarWSUrlBase(RequestParams params) {
        AsyncHttpClient client = new AsyncHttpClient();

        // Unlike the other two requests, this client keeps its default timeouts and retries.
        client.get(Default.URL_BASE_PACIENTE, params, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] header, byte[] response) {
                String s = null;
                try {
                    s = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {
                    JSONObject jsonResult = new JSONObject(s);
                    JSONObject jsonPeticion = jsonResult.getJSONObject("peticion");
                    if (jsonPeticion.getBoolean("exito")) {

                        // A missing "object" gives an empty base, and abrirSitioPagos still
                        // appends its segments to it.
                        String urlBase = jsonResult.optString("object");
                        abrirSitioPagos(urlBase);

                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(),
                                jsonPeticion.getString("mensaje"),
                                1).show();
                        if (jsonPeticion.getString("codigo").equalsIgnoreCase("ERR-001")) {
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un error al intentar ingresar. Intente nuevamente",
                            1).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] header, byte[] errorResponse, Throwable
                    e) {
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", 1).show();
                } else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", 1).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.", 1).show();
                }
            }
        });
    }

    public void abrirSitioPagos(String urlBase) {
        // The rut stays empty when tipoUsuario is neither "Paciente" nor "Tutor" or when the
        // stored JSON fails to parse.
        String rut = "";
        ObjectMapper mapper = new ObjectMapper();
        String ls_tipoUsuario = preferences.getString("tipoUsuario", "");
        String ls_usuario = preferences.getString("usuario", "");
        try {
            if (ls_tipoUsuario.equals("Paciente")) {
                Paciente paciente = new Paciente();
                // Jackson's readValue returns a new object, replacing the instance created on the
                // line before.
                paciente = mapper.readValue(ls_usuario, Paciente.class);
                rut = paciente.getRut();
            } else if (ls_tipoUsuario.equals("Tutor")) {
                TutorPaciente tutor = new TutorPaciente();
                tutor =  mapper.readValue(ls_usuario, TutorPaciente.class);
                rut =  tutor.getRut();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A base "B/" with rut R, token T and ficha F gives "B/R/T/F"; the base must supply its
        // own trailing separator.
        urlBase = urlBase + rut + "/" + ls_token + "/" + preferences.getString("ficha", "");

        // The view intent lets whichever installed app handles the URL open it, outside this
        // activity.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlBase));
        mainActivity.startActivity(intent);
    }

	/**
	 * It relies on entity and url set in onCreateView, so it only works after a view has been
	 * created with arguments.
	 */
	public void confirmarHora() {
		if (!NetworkUtil.checkInternet(mainActivity)) {
			NetworkUtil.mostrarDialog(mainActivity);
		} else {
			invocarWSConfirmarHora(entity, url);
		}
	}

	public void invocarWSConfirmarHora(StringEntity entity, String url) {
		// Shown before the request; both callbacks dismiss it, so it never outlives the response.
		progressDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.setMaxRetriesAndTimeout(0, 5000); //0 intentos adicionales y 5 segundos de timeout
		client.setTimeout(5000);
		// Posts the raw JSON body with an explicit JSON content type; the token travels in the URL
		// query.
		client.post(mainActivity.getApplicationContext(), url, entity,
				"application/json",
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String s = null;
						try {
							s = new String(responseBody, "UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						try {
							JSONObject jsonResult = new JSONObject(s);
							JSONObject jsonPeticion = jsonResult.getJSONObject("peticion");
							if (jsonPeticion.getBoolean("exito")) {
                                flagCitaReservada = true;
                                // Paid bookings get a different confirmation text from unpriced
                                // ones.
                                if (precio != null) {
                                    tv_cita_reservada.setText(mainActivity.getString(R.string.cita_confirmada));
                                } else {
                                    tv_cita_reservada.setText(mainActivity.getString(R.string.cita_confirmada_sin_precio));
                                }
                                tv_cita_reservada.setVisibility(View.VISIBLE);
                                try {
                                    // Reparses the original argument string to build "fechaCita
                                    // horaCita"; "F" and "H" give "F H" for the activity's
                                    // next-appointment display.
                                    jsonDatos = new JSONObject(stringJsonCita);
                                    JSONObject jsonCitaCompleta = jsonDatos.getJSONObject("cita");
                                    String fechaHoraCita = jsonCitaCompleta.optString("fechaCita") + " " +
                                            jsonCitaCompleta.optString("horaCita");
                                    mainActivity.actualizarProximaCita(fechaHoraCita);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
							} else {
								Toast.makeText(mainActivity.getApplicationContext(),
										jsonPeticion.getString("mensaje"),
										Toast.LENGTH_LONG).show();
                                // On a server refusal the confirmation label is hidden, and
                                // flagCitaReservada stays false.
                                tv_cita_reservada.setVisibility(View.GONE);
								if (jsonPeticion.getString("codigo").equalsIgnoreCase("ERR-001")) {
									mainActivity.cerrarSesion();
								}
							}
						} catch (JSONException e) {
							Toast.makeText(mainActivity.getApplicationContext(),
									"Ocurrió un error al intentar ingresar. Intente nuevamente",
									Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
						// Runs after both the success and the parse-error paths; onFailure
						// dismisses separately.
						progressDialog.dismiss();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
										  Throwable error) {
						progressDialog.dismiss();
						// Logs the throwable text followed by the status code.
						Log.d("aers", error+String.valueOf(statusCode));
						if (statusCode == 404) {
							Toast.makeText(mainActivity.getApplicationContext(),
									"Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
						} else if (statusCode == 500) {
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
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

    @Override
    public void onDetach() {
        // Closes the dialog in case the request is still pending when the fragment leaves its
        // activity.
        progressDialog.dismiss();
        // A rating is requested only if a confirmation succeeded while this fragment was alive.
        if (flagCitaReservada) {
            mainActivity.askRating();
        }
        super.onDetach();
    }
}
