/*
 * Shows the name, description and coins of the QR data passed under "datosQr", then asks the
 * server for the outcome of that QR. onCreate reads the argument, and onCreateView fills the
 * texts, reads ficha and token from inoPreferences and calls invocarQrGanador. That call uses the
 * two stored values, so it must come after they are read. The reply either fills tv_resultado or
 * shows a toast, and the back button opens screen 1000.
 */
package cl.ino.mobile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.model.QR;
import cl.ino.mobile.utils.NetworkUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a QR accepted by qr/getQR in the coins game (FragmentJuega, FragmentJuegaHuawei): shows
 * the QR received under "datosQr" and asks qr/getQRGanador whether the patient won with it,
 * showing the server's message.
 */
public class FragmentQrEscaneado extends Fragment {

    private MainActivity mainActivity;
    private View rootView;
    /**
     * Null when the arguments lack "datosQr"; the three texts then keep whatever the layout gives
     * them.
     */
    private QR datosQr;
    private SharedPreferences preferences;
    private String ficha, ls_token;

    private TextView tv_nombre, tv_descripcion, tv_coins, tv_resultado;
    private ProgressBar pb_cargando;
    private Button btn_volver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        if (getArguments() != null) {
            datosQr = getArguments().getParcelable("datosQr");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are inflated once and reused, but the request below is sent again every time
        // onCreateView runs.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_qr_escaneado, container, false);
            tv_nombre = (TextView) rootView.findViewById(R.id.tv_nombre_qr);
            tv_descripcion = (TextView) rootView.findViewById(R.id.tv_descripcion_qr);
            tv_coins = (TextView) rootView.findViewById(R.id.tv_coins_qr);
            tv_resultado = (TextView) rootView.findViewById(R.id.tv_resultado_qr);
            pb_cargando = (ProgressBar) rootView.findViewById(R.id.pb_cargando_qr);
            btn_volver = (Button) rootView.findViewById(R.id.btn_volver_qr);
        }
        mainActivity.getSupportActionBar().setTitle(R.string.titulo_juega);

        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        // Missing values come back as "", and the request is still made with them.
        ficha = preferences.getString("ficha", "");
        ls_token = preferences.getString("token", "");

        if (datosQr != null) {
            tv_nombre.setText(datosQr.getNombre());
            tv_descripcion.setText(datosQr.getDescripcion());
            // The value is joined to a space and the unit, so 50 shows as "50 InoCoins".
            tv_coins.setText(datosQr.getInoCoins() + " InoCoins");
        }

        btn_volver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openFragment(1000);
            }
        });

        invocarQrGanador();
        return rootView;
    }

    public void invocarQrGanador() {
        // Without a connection the spinner is hidden, a dialog is shown and no request is made.
        if (!NetworkUtil.checkInternet(mainActivity)) {
            pb_cargando.setVisibility(View.GONE);
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }
        pb_cargando.setVisibility(View.VISIBLE);
        RequestParams params = new RequestParams();
        params.put("os", "ANDROID");
        params.put("token", ls_token);
        AsyncHttpClient client = new AsyncHttpClient();
        // No retries; a request that times out after 10000 ms goes straight to onFailure.
        client.setMaxRetriesAndTimeout(0, 10000);
        // The ficha is appended to the path, while os and token go as query parameters; an empty
        // ficha leaves the base URL alone.
        client.get(Default.URL_GET_QR_GANADOR + ficha, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                pb_cargando.setVisibility(View.GONE);
                String responseString = null;
                try {
                    responseString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // The message tells the patient whether this QR won.
                    if ("success".equalsIgnoreCase(jsonObject.getString("status"))) {
                        tv_resultado.setText(jsonObject.getString("message"));
                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Both callbacks hide the spinner first, so it does not stay visible after a reply
                // or a failure.
                pb_cargando.setVisibility(View.GONE);
                Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
            }
        });
    }
}
