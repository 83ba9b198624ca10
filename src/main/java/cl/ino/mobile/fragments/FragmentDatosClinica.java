package cl.ino.mobile.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.Default;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDatosClinica extends Fragment {

    /**
     * Cached so the layout is inflated and its views looked up once; the click listeners are set
     * again on every onCreateView.
     */
    private View rootView;
    private MainActivity mainActivity;
    private TextView txtInfoClinica;
    private TextView txtWeb;
    private TextView txtHorario;
    private TextView txtLugar;
    private TextView txtTelefono;

    private ImageView ivWeb;
    private ImageView ivTelefono;
    private ImageView ivLugar;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private ProgressDialog prgDialog;
    private TextView tv_emptystate;
    private ImageView iv_emptystate;
    private RelativeLayout rl_emptystate;

    private ProgressBar pb_cargando;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity; it is used for the action bar, preferences, navigation
        // and cerrarSesion.
        mainActivity = (MainActivity) getActivity();
        prgDialog = new ProgressDialog(mainActivity);
        prgDialog.setMessage("Cargando...");
    }

    @Override
    public void onDestroyView() {
        // Dismissing here keeps the dialog from staying on screen when the view goes away while
        // invocar is still waiting.
        if (null != prgDialog && prgDialog.isShowing()) {
            prgDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity.getSupportActionBar().setTitle("Información");
        // A missing token falls back to an empty string in the request below.
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);

        //si el layout es null, se infla y se obtienen las vistas
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_info_clinica, container, false);

            txtInfoClinica = (TextView) rootView.findViewById(R.id.txt_infoclinica);
            txtWeb = (TextView) rootView.findViewById(R.id.txt_web);

            txtHorario = (TextView) rootView.findViewById(R.id.txt_horario);
            txtLugar = (TextView) rootView.findViewById(R.id.txt_direccion);
            txtTelefono = (TextView) rootView.findViewById(R.id.txt_fono);

            ivWeb = (ImageView) rootView.findViewById(R.id.iv_web);
            ivTelefono = (ImageView) rootView.findViewById(R.id.iv_fono);
            ivLugar = (ImageView) rootView.findViewById(R.id.iv_lugar);
        }

        ivWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                Log.d("aers", "http://" + txtWeb.getText().toString());
                browserIntent.setData(Uri.parse("http://" + txtWeb.getText().toString()));
                startActivity(browserIntent);
            }
        });

        txtWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("http://" + txtWeb.getText().toString()));
                startActivity(browserIntent);
            }
        });

        ivTelefono.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uri.fromParts encodes the shown number as a tel URI; before the data loads, the
                // text comes from the layout.
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.fromParts("tel", txtTelefono.getText().toString(), null));
                startActivity(intent);
            }
        });

        txtTelefono.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.fromParts("tel", txtTelefono.getText().toString(), null));
                startActivity(intent);
            }
        });

        ivLugar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation is left to MainActivity with the same id that the address text uses
                // below.
                mainActivity.openFragment(215);
            }
        });

        txtLugar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openFragment(215);
            }
        });

        // A new fetch runs on every view creation, so the screen reloads each time it is shown.
        RequestParams params = new RequestParams();
        params.put("app", "INOORTODONCIA");
        params.put("os", "ANDROID");
        params.put("version", "3.9.4");
        params.put("token", preferences.getString("token", ""));
        invocar(params);

        return rootView;
    }

    /**
     * The client is set up with no retries and a 5000 ms timeout before the dialog is shown and
     * the GET to Default.URL_DATOS_CLINICA starts.
     */
    public void invocar(RequestParams params) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        if (null != prgDialog) {
            prgDialog.show();
        }
        client.get(Default.URL_DATOS_CLINICA, params, new AsyncHttpResponseHandler() {
            // When the response returned by REST has Http response code
            // '200'
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Close Progress Dialog
                prgDialog.dismiss();
                String str = null;
                //Encoding
                try {
                    str = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    // Parsing a null str, left when decoding fails, or a non-JSON body throws here
                    // and falls to the JSONException toast.
                    JSONObject json = new JSONObject(str);
                    JSONObject peticion = json.getJSONObject("peticion");
                    if (peticion.getBoolean("exito")) {
                        // A JSON null for "object" turns into the text "null", so a successful
                        // reply without data keeps the layout's text and tap targets.
                        if (!json.get("object").toString().equalsIgnoreCase("null")) {
                            JSONObject datos = json.getJSONObject("object");
                            txtInfoClinica.setText(datos.optString("resenia"));
                            txtWeb.setText(datos.optString("sitioWeb"));
                            // optString gives "" for a missing key; each pair is shown on two
                            // lines, e.g. days above hours and street above comuna.
                            txtHorario.setText(datos.optString("diasTrabajo") + "\n" + datos.optString("horario"));
                            txtLugar.setText(datos.optString("direccion") + "\n" + datos.optString("comuna"));
                            txtTelefono.setText(datos.optString("fono"));
                        }
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                        //Cierra la sesion si el servidor responde ERR-001
                        if(peticion.getString("codigo").equalsIgnoreCase("ERR-001"))
                        {
                            mainActivity.cerrarSesion();
                        }
                    }
                } catch (JSONException e) {
                    // Also covers a missing peticion, exito, mensaje or codigo in the reply.
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            // When the response returned by REST has Http response code
            // other than '200' such as '404', '500' or '403' etc
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                // Close Progress Dialog
                prgDialog.dismiss();

                // When Http response code is '404'
                if (statusCode == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                // When Http response code is '500'
                else if (statusCode == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                // When Http response code other than 404, 500
                else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
