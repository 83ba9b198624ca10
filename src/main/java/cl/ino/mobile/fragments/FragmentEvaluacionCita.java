/*
 * Shows one appointment passed in as the "Cita" argument and lets the patient rate reception,
 * assistant and dentist on star bars before posting the evaluation. onCreateView fills the header
 * from the Citas object, resets the three bars to 1 and wires listeners that keep the nota_ fields
 * in step with the bars. The button calls enviarEvaluacion, which packs those fields, the
 * observation text, the agenda code and the stored ficha into JSON. invocarWSEvaluacion then posts
 * that JSON, and a successful reply shows a dialog whose OK button pops this fragment off the back
 * stack.
 */
package cl.ino.mobile.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.Citas;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.Alert;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentEvaluacionCita extends Fragment {

    private SharedPreferences preferences;
    private View rootView;
    private String ls_token;
    private EditText et_observaciones;
    private String ls_ficha, ls_observacion, ls_estructura;
    private Citas cita;
    private TextView tv_descripcion, tv_dr, tv_dia, tv_fecha, tv_hora, tv_estado;
    private LinearLayout ll_estado;
    private RatingBar rb_recepcionista, rb_asistente, rb_dentista;
    private Button btn_evaluar;
    private MainActivity mainActivity;
    /**
     * Scores sent to the server. They start at 1.0 to match the bars' initial rating and are
     * changed only by the bar listeners, which never store less than 1.0.
     */
    private Float nota_recepcion=1.0f;
    private Float nota_asistente=1.0f;
    private Float nota_dentista=1.0f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached because later steps go through this activity: resources, preferences, the action
        // bar, the HTTP context, toasts and dialogs. The cast assumes MainActivity hosts the
        // fragment.
        mainActivity = (MainActivity) getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and its widgets looked up only on the first call, and later calls
        // reuse rootView. Everything below this block still runs on every call, so the bars are
        // reset to 1 and the listeners and texts are set again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_evaluacion_cita, container, false);
            tv_dia=(TextView) rootView.findViewById(R.id.textViewDiaCita);
            tv_fecha=(TextView) rootView.findViewById(R.id.textViewFechaCita);
            tv_hora=(TextView) rootView.findViewById(R.id.textViewHoraCita);
            tv_estado=(TextView) rootView.findViewById(R.id.TextViewEstadoCita);
            tv_descripcion=(TextView) rootView.findViewById(R.id.textViewDescripcionCita);
            tv_dr=(TextView) rootView.findViewById(R.id.textViewDraCita);
            ll_estado=(LinearLayout) rootView.findViewById(R.id.LinearLayoutEstadoCita);
            rb_recepcionista=(RatingBar) rootView.findViewById(R.id.ratingBarRecepcionista);
            rb_asistente=(RatingBar) rootView.findViewById(R.id.ratingBarAsistente);
            rb_dentista=(RatingBar) rootView.findViewById(R.id.ratingBarDentista);
            et_observaciones=(EditText) rootView.findViewById(R.id.editTextObservacion);
            btn_evaluar=(Button) rootView.findViewById(R.id.buttonEvaluar);
        }


        // Tints layer index 2 of each bar's progress drawable, the filled-star layer of the
        // standard rating bar, with the primary colour. This needs the drawable to be a
        // LayerDrawable with at least three layers.
        LayerDrawable Rstars = (LayerDrawable) rb_recepcionista.getProgressDrawable();
        Rstars.getDrawable(2).setColorFilter(
                mainActivity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        LayerDrawable Astars = (LayerDrawable) rb_asistente.getProgressDrawable();
        Astars.getDrawable(2).setColorFilter(
                mainActivity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        LayerDrawable Dstars = (LayerDrawable) rb_dentista.getProgressDrawable();
        Dstars.getDrawable(2).setColorFilter(
                mainActivity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        // ficha is read here once for the request body. The token that goes into the request URL
        // is read again from the same preferences at send time.
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        ls_ficha = preferences.getString("ficha", "");
        ls_token = preferences.getString("token", "");

        // The bars restart at one star on every view creation, matching the initial nota_ values.
        rb_recepcionista.setRating(1);
        rb_asistente.setRating(1);
        rb_dentista.setRating(1);


        rb_recepcionista.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating,
                                        boolean fromUser) {
                // Keeps a floor of one star. If the user drags to 0, the bar is set back to 1.0
                // and the score is stored as 1.0, while any rating of 1.0 or more, e.g. 3.5, is
                // stored as is.
                if (rating < 1.0f) {
                    ratingBar.setRating(1.0f);
                    nota_recepcion=1.0f;
                }else{
                    nota_recepcion=rating;
                }
            }
        });


        rb_asistente.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating,
                                        boolean fromUser) {
                // Same one-star floor as the reception bar, feeding nota_asistente.
                if (rating < 1.0f) {
                    ratingBar.setRating(1.0f);
                    nota_asistente=1.0f;
                }else{
                    nota_asistente=rating;
                }
            }
        });


        rb_dentista.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating,
                                        boolean fromUser) {
                // Same one-star floor, feeding nota_dentista.
                if (rating < 1.0f) {
                    ratingBar.setRating(1.0f);
                    nota_dentista=1.0f;
                }else{
                    nota_dentista=rating;
                }
            }
        });


        btn_evaluar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarEvaluacion();
            }
        });


        mainActivity.getSupportActionBar().setTitle(R.string.titulo_evaluacion_cita);
        // Without arguments cita stays null and the header keeps the layout's texts. Pressing the
        // button relies on cita having been set here, since enviarEvaluacion reads its agenda
        // code.
        Bundle args = getArguments();
        if (args != null) {
            cita =(Citas) args.getSerializable("Cita");
            tv_fecha.setText(cita.getFechaCita());

            Calendar cal = Calendar.getInstance();
            // The stored date is split on '/' and its first two fields are swapped before the
            // Date(String) parser reads it, so a value a/b/c reaches the parser as b/a/c. At least
            // three parts are needed, or the indexing throws.
            String[] split_fecha = cita.getFechaCita().split("/");
            String fecha = split_fecha[1]+"/"+split_fecha[0]+"/"+split_fecha[2];
            cal.setTime(new Date(fecha));
            // Calendar numbers the days from 1 for Sunday to 7 for Saturday, and the switch maps
            // them to Spanish names; e.g. 4 gives "Miércoles".
            int num_dia = cal.get(Calendar.DAY_OF_WEEK);
            String ls_dia="";

            switch (num_dia){
                case 1:
                    ls_dia="Domingo";
                    break;
                case 2:
                    ls_dia="Lunes";
                    break;
                case 3:
                    ls_dia="Martes";
                    break;
                case 4:
                    ls_dia="Miércoles";
                    break;
                case 5:
                    ls_dia="Jueves";
                    break;
                case 6:
                    ls_dia="Viernes";
                    break;
                case 7:
                    ls_dia="Sábado";
                    break;
            }
            tv_dia.setText(ls_dia);
            tv_hora.setText(cita.getHoraCita());
            tv_descripcion.setText(cita.getDescripcion());
            tv_dr.setText(cita.getDoctor());


            String estado;
            // Known status codes are matched ignoring case, so "trm" also gives "Terminada". Any
            // other code, including an empty one, shows "En proceso".
            if (cita.getEstado().equalsIgnoreCase("INJ")){
                estado="Injustificada";
            }else if (cita.getEstado().equalsIgnoreCase("SUS")){
                estado="Suspendida";
            }else if (cita.getEstado().equalsIgnoreCase("TRM")){
                estado="Terminada";
            }else if (cita.getEstado().equalsIgnoreCase("RSV")){
                estado="Reservada";
            }else{
                estado="En proceso";
            }

                String color;

            // The appointment colour arrives as hex without a '#'. An empty value falls back to
            // white, and e.g. "FF0000" becomes "#FF0000".
            if (cita.getColor().equalsIgnoreCase("")){
                color="#"+"FFFFFF";
            }else{
                color="#"+cita.getColor();
            }
            int solidColor;
            // parseColor throws IllegalArgumentException for text it cannot read, such as "#XYZ".
            // In that case the status strip falls back to white instead of the view failing.
            try {
                solidColor = Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                solidColor = Color.parseColor("#FFFFFF");
            }
            ll_estado.setBackgroundColor(solidColor);
            tv_estado.setText(estado);



        }

        return rootView;
    }

    /**
     * Builds the request body and URL from the current fields. Each score is sent as a string,
     * e.g. nota_dentista 4.5 becomes "4.5". The observation is stored as the EditText's current
     * text object.
     */
    private void enviarEvaluacion(){
        JSONObject evaluacion = new JSONObject();
        try {
            evaluacion.put("evaluacionCaja",String.valueOf(nota_recepcion));
            evaluacion.put("evaluacionAsistente", String.valueOf(nota_asistente));
            evaluacion.put("evaluacionDoctor", String.valueOf(nota_dentista));
            evaluacion.put("idAgenda", cita.getCodigoAgenda());
            evaluacion.put("observacion", et_observaciones.getText());
            evaluacion.put("ficha", ls_ficha);

            StringEntity se = new StringEntity( evaluacion.toString(), "UTF-8");
            String app = "INOORTODONCIA";
            String os = "ANDROID";
            String versionApp = "3.9.4";
            // Query parameters are appended straight onto Default.URL_EVALUACION, so that constant
            // must end where a first parameter can follow. The token is read from preferences at
            // this moment rather than taken from ls_token.
            String url = Default.URL_EVALUACION
                    + "token=" + preferences.getString("token", "")
                    + "&app=" + app
                    + "&os=" + os
                    + "&version=" + versionApp;
            invocarWSEvaluacion(se,url);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the JSON entity with content type application/json. Results arrive through the handler
     * callbacks below, which use mainActivity for every toast and dialog.
     */
    public void invocarWSEvaluacion(StringEntity se, String url) {

        AsyncHttpClient client = new AsyncHttpClient();

        client.post(mainActivity.getApplicationContext(), url, se, "application/json",
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {


                        String apiResponse = null;
                        try {
                            apiResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }

                        try {
                            // The reply must carry a "peticion" object with a boolean "exito".
                            // Missing keys or unreadable text land in the JSONException branch,
                            // which shows a generic toast.
                            JSONObject obj = new JSONObject(apiResponse);
                            JSONObject peticion = obj.getJSONObject("peticion");
                            boolean exito = peticion.getBoolean("exito");
                            if (exito) {
                                final Alert mAlert = new Alert(mainActivity, "exito");
                                mAlert.setTitle("Evaluación enviada");
                                mAlert.setMessage(mainActivity.getResources().getString(R.string.msg_evaluacion_enviada));
                                mAlert.setBtnOkText("Ok");
                                // OK both closes the dialog and pops the back stack, leaving this
                                // screen. Touches outside the dialog are disabled below, so the
                                // dialog stays up until OK is pressed.
                                mAlert.setBtnOkListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        mAlert.dismiss();
                                        mainActivity.getSupportFragmentManager().popBackStack();
                                    }
                                });
                                mAlert.setCanceledOnTouchOutside(false);
                                mAlert.show();

                            } else {
                                // When the evaluation is refused, the server's "mensaje" is shown
                                // and the screen stays open, so the user can send again.
                                Toast.makeText(mainActivity.getApplicationContext(),
                                        peticion.getString("mensaje"),
                                        Toast.LENGTH_LONG).show();

                            }

                        } catch (JSONException e) {
                            Toast.makeText(mainActivity.getApplicationContext(),
                                    "Ocurrió un error al intentar ingresar. Intente nuevamente",
                                    Toast.LENGTH_LONG).show();
                            e.printStackTrace();

                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        // Every failure ends with the same server-problem toast whatever the
                        // status. The log line records the throwable followed by the status code.
                        Log.d("aers", e + String.valueOf(statusCode));
                        if (statusCode == 404) {
                            Toast.makeText(mainActivity.getApplicationContext(),
                                    "Ocurrió un problema en el servidor.",
                                    Toast.LENGTH_LONG).show();

                        } else if (statusCode == 500) {
                            Toast.makeText(mainActivity.getApplicationContext(),
                                    "Ocurrió un problema en el servidor.",
                                    Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(mainActivity.getApplicationContext(),
                                    "Ocurrió un problema en el servidor.",
                                    Toast.LENGTH_LONG).show();

                        }

                    }
                }
        );
    }



    /**
     * Only delegates to the superclass, as onDetach does below.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
