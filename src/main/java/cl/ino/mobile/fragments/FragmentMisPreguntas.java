/*
 * A screen where the user types a question and sends it to a web service as a JSON body. onCreate
 * keeps the host activity cast to MainActivity. onCreateView inflates the layout once, reloads the
 * stored token and wires the send button. A click builds {"descripcion": text} and posts it
 * asynchronously to a URL carrying the token and app/os/version query values. Results reach the
 * user only through toasts: the server's message when "exito" is false, and a generic text on
 * unparseable replies or HTTP failures, while a successful request shows nothing.
 */
package cl.ino.mobile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.Default;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMisPreguntas extends Fragment {

	private MainActivity mainActivity;

	private SharedPreferences preferences;

	private String ls_token;

	private String ficha;

	private View rootView;

	/**
	 * Created with the fragment, but its fields are filled only when rootView is inflated, and
	 * they are reused while rootView is kept.
	 */
	private ViewHolder holder = new ViewHolder();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {

        // rootView survives between onCreateView calls until onDestroy, so a returning fragment
        // reuses the same views and the holder is filled only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_mis_preguntas, container, false);
            holder.descripcionPregunta = (TextView) rootView.findViewById(R.id.descripcionPregunta);
			holder.btnEnviarSolicitud = (Button) rootView.findViewById(R.id.btn_enviar_mensaje);
        }

		// Read again on every view creation so the latest stored token is picked up; a missing key
		// yields an empty string.
		preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
		ls_token = preferences.getString("token", "");
        ficha = preferences.getString("ficha", "");

		holder.btnEnviarSolicitud.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				registrarSolicitud();
			}
		});

        return rootView;
	}

	private void registrarSolicitud() {
		JSONObject requestJson = new JSONObject();
		try {
			// getText returns a CharSequence, and JSONObject writes non-String values through
			// toString, so the body carries the text as a JSON string, empty if nothing was typed.
			requestJson.put("descripcion", holder.descripcionPregunta.getText());
			StringEntity entity = new StringEntity(requestJson.toString(), "UTF-8");
			// The token is read from preferences again here, and the query text is appended to the
			// base constant as-is.
			invocarWSRegistrarSolicitud(entity, Default.URL_REGISTRAR_SOLICITUD_TO + "token=" + preferences.getString("token", "") + "&app=INOORTODONCIA&os=ANDROID&version=3.9.4");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void invocarWSRegistrarSolicitud(StringEntity entity, String url){

		AsyncHttpClient client = new AsyncHttpClient();

		// The handler is built on the main thread, so its callbacks can show toasts directly.
		client.post(mainActivity.getApplicationContext(), url, entity, "application/json", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String str = null;
					try {
						// UTF-8 is a charset every Java platform must support, so this catch is
						// not expected to run.
						str = new String(responseBody, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// Create a new JSON Object from the response
					JSONObject jsonObject = new JSONObject(str);

					// A reply without a "peticion" object or its "exito" flag raises JSONException
					// and ends in the generic toast.
					JSONObject peticionJSON = jsonObject.getJSONObject("peticion");

					if (!peticionJSON.getBoolean("exito")) {
						Toast.makeText(mainActivity.getApplicationContext(),
								peticionJSON.getString("mensaje"),
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente",
							Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.d("aers", error + "" + statusCode);
				if (statusCode == 404) {
					Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.",
							Toast.LENGTH_LONG).show();
				} else if (statusCode == 500) {
					Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.",
							Toast.LENGTH_LONG).show();
				}
			}
		});

	}


    @Override
	public void onDestroy() {
	    // Dropping the cached view makes the next onCreateView inflate a fresh layout and refill
	    // the holder.
	    rootView = null;
		super.onDestroy();
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}
	
    @Override
	public void onDetach() {
		super.onDetach();
	}

    static class ViewHolder{
        TextView descripcionPregunta;

		Button btnEnviarSolicitud;
    }
}
