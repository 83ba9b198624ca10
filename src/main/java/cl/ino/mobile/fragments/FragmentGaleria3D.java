/*
 * Shows a grid of intraoral photo thumbnails for the patient whose "ficha" is stored in the shared
 * preferences. Loading runs in two steps: onCreateView shows a loading state and calls
 * invocarToken, whose success callback builds a photo URL from the returned token and passes it to
 * invocar. invocar flattens every series' photo URLs into the static IMAGES array and hands it to
 * the grid adapter. Both requests share the same empty-state views, and a failed response with
 * code ERR-001 ends the session. Tapping a cell opens IMAGES at that position in an external
 * viewer through an ACTION_VIEW intent.
 */
package cl.ino.mobile.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.Galeria3dAdapter;
import cl.ino.mobile.adapter.ImageOverlayView;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.NetworkUtil;

import com.google.android.gms.common.util.ArrayUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGaleria3D extends Fragment {

	public static String[] IMAGES_URLS_CHICAS;
	/**
	 * Filled by invocar and read by the click listener, so grid positions and array indexes refer
	 * to the same photo.
	 */
	public static String[] IMAGES;
	private MainActivity mainActivity;
	private AbsListView listView;
	private ImageOverlayView overlayView;
	/**
	 * Kept across onCreateView calls, so the layout is inflated and its views are looked up only
	 * the first time.
	 */
	private View rootView;

	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private TextView tv_emptystate;
	private RelativeLayout rl_emptystate;
	private ProgressBar pb_cargando;
	private ImageView iv_emptystate;


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = (MainActivity) getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainActivity.getSupportActionBar().setTitle("Intraoral");
		preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_grid_galeria_3d, container, false);
			listView = (GridView) rootView.findViewById(R.id.gr_galeria_clinica);
			tv_emptystate = (TextView) rootView.findViewById(R.id.textViewEmptyState);
			rl_emptystate = (RelativeLayout) rootView.findViewById(R.id.rl_empty_state);
			pb_cargando = (ProgressBar) rootView.findViewById(R.id.progressBarCargando);
			iv_emptystate = (ImageView) rootView.findViewById(R.id.imageViewEmptyState);
		}

		// While the adapter holds no items, the grid shows rl_emptystate instead; here it starts
		// as a spinner plus a loading message.
		listView.setEmptyView(rl_emptystate);
		tv_emptystate.setVisibility(View.VISIBLE);
		iv_emptystate.setVisibility(View.INVISIBLE);
		pb_cargando.setVisibility(View.VISIBLE);
		tv_emptystate.setText("Cargando información...");

		RequestParams requestParams = new RequestParams();
		requestParams.put("app", "INOORTODONCIA");
		requestParams.put("os", "ANDROID");
		requestParams.put("version", "3.9.4");
		// An empty string is sent when no session token has been saved.
		requestParams.put("token", preferences.getString("token", ""));
		invocarToken(requestParams);

		// Only valid once invocar has built IMAGES, because the position is used as an index into
		// that array.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				Log.d("aers", IMAGES[position]);
				Uri uri = Uri.parse(IMAGES[position]);

				browserIntent.setData(uri);

				startActivity(browserIntent);
			}
		});
		return rootView;

	}

	/**
	 * Replaces the whole activity content with a WebView that has JavaScript enabled, then loads
	 * the given URL into it.
	 */
	public void openUrl(String url) {

		WebView web = new WebView(getContext());
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setPluginState(WebSettings.PluginState.ON);
		mainActivity.setContentView(web);
		web.loadUrl(url);

	}

	/**
	 * rut is a base URL, and "/intra?ambito=" is appended with an empty ambito value; for example,
	 * a base ending in ".../T/F" becomes ".../T/F/intra?ambito=".
	 */
	public void invocar(String rut) {

		String url = rut;

		if (NetworkUtil.checkInternet(mainActivity)) {
			AsyncHttpClient client = new AsyncHttpClient();
			// No retries and a 5000 ms timeout, so a slow server soon reaches onFailure.
			client.setMaxRetriesAndTimeout(0, 5000);
			client.setTimeout(5000);


			url += "/intra?ambito=";
			client.get(url, null, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// The default text for the empty state, replaced by the server's own message
					// in the branches below.
					String mensajeVacio = "No hay imagenes intraoral para mostrar";
					String response = null;
					try {
						response = new String(responseBody, "UTF-8");
						Log.d("aers", response);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					try {
						JSONObject obj = new JSONObject(response);

						JSONObject peticion = obj.getJSONObject("peticion");
						if( peticion.getBoolean("exito") ) {
							// An empty JSON object in "object" means the patient has no series;
							// the server's message is then shown.
							if (obj.get("object").toString().equalsIgnoreCase("{}")) {
								mensajeVacio = peticion.getString("mensaje");
							}else {
								// JSONObject.NULL prints as "null", so this branch runs only when
								// "object" holds actual content, which is read as an array of
								// series.
								if (!obj.get("object").toString().equalsIgnoreCase("null")) {

									JSONArray arreglo = obj.getJSONArray("object");
									Log.d("aers", arreglo.toString());
									// Each series is appended to IMAGES
									IMAGES = new String[0];
									for (int i = 0; i < arreglo.length();i++){

										// Each series holds its photos under "listadoFotos".
										JSONArray aux = arreglo.getJSONObject(i).getJSONArray("listadoFotos");
										// With series of 3 and then 5 photos, IMAGES ends with 8
										// entries.
										String[] fotos = new String[aux.length()];
										for (int b=0;b<aux.length();b++){

											// Each photo's URL is read from its "tamanio" object;
											// optString gives an empty string if "foto" is
											// missing.
											JSONObject jsonObject1 = aux.getJSONObject(b).getJSONObject("tamanio");
											fotos[b] = jsonObject1.optString("foto");
										}
										IMAGES = ArrayUtils.concat(IMAGES, fotos);
									}
									// A new adapter replaces any earlier one, so the grid shows
									// exactly the current IMAGES.
									listView.setAdapter(new Galeria3dAdapter(mainActivity, IMAGES));
									listView.deferNotifyDataSetChanged();


								}
								else {
									Log.d("peticion", "!obj.elseelseelseelse(");
									mensajeVacio = peticion.getString("mensaje");
								}
							}
						}else {
							// When exito is false, the server's message is shown; only code
							// ERR-001 also ends the session through cerrarSesion.
							Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
							if (peticion.getString("codigo").equalsIgnoreCase("ERR-001")) {
								mainActivity.cerrarSesion();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The spinner is swapped for the message only while the grid is empty; if
					// photos are loaded, the loading views stay hidden behind the grid.
					if(listView.getCount()==0){
						tv_emptystate.setVisibility(View.VISIBLE);
						iv_emptystate.setVisibility(View.VISIBLE);
						pb_cargando.setVisibility(View.INVISIBLE);
						tv_emptystate.setText(mensajeVacio);
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Log.d("aers", String.valueOf(statusCode));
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
		} else {
			// When offline, an empty grid shows the no-connection image and text; a grid that
			// already has photos keeps them and shows a dialog instead.
			pb_cargando.setVisibility(View.INVISIBLE);
			if(listView.getCount()==0){
				tv_emptystate.setVisibility(View.VISIBLE);
				iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
				iv_emptystate.setVisibility(View.VISIBLE);
				tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
			}else{
				NetworkUtil.mostrarDialog(mainActivity);
			}
		}
	}

	// Obtains a photo service token and then loads the patient's photos with it
	public void invocarToken(RequestParams requestParams) {

		if (NetworkUtil.checkInternet(mainActivity)) {
			AsyncHttpClient client = new AsyncHttpClient();
			// Same settings as in invocar: no retries and a 5 s timeout.
			client.setMaxRetriesAndTimeout(0, 5000);
			client.setTimeout(5000);

			Log.d("aers", Default.URL_TOKEN_FOTOS);
			client.get(Default.URL_TOKEN_FOTOS, requestParams, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String mensajeVacio = "No hay imagenes 3D para mostrar";
					String response = null;
					try {
						response = new String(responseBody, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}


					try {
						JSONObject obj = new JSONObject(response);

						JSONObject peticion = obj.getJSONObject("peticion");
						if( peticion.getBoolean("exito") ) {
							// A non-null "object" is taken as the token string for the photo
							// service.
							if (!obj.get("object").toString().equalsIgnoreCase("null")) {
								String token = obj.getString("object");


								// The URL is the token followed by the stored ficha, with an empty
								// string if none is saved. The return skips the empty-state check
								// below, so the spinner stays on until invocar's own callback
								// updates the views.
								invocar("https://ws.clinic.example/DentImagenesMaestro-web/rest/imagenes/getFotosPaciente/" + token + "/" +preferences.getString("ficha", ""));
								return;

							}
							else {
								// A null token leaves nothing to load, so the server's message
								// becomes the empty-state text.
								Log.d("peticion", "!obj.elseelseelseelse(");
								mensajeVacio = peticion.getString("mensaje");
							}
						}else {
							Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
							if (peticion.getString("codigo").equalsIgnoreCase("ERR-001")) {
								mainActivity.cerrarSesion();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Reached only when no photo request was started: on a failed peticion, a null
					// token or a parse error.
					if(listView.getCount()==0){
						tv_emptystate.setVisibility(View.VISIBLE);
						iv_emptystate.setVisibility(View.VISIBLE);
						pb_cargando.setVisibility(View.INVISIBLE);
						tv_emptystate.setText(mensajeVacio);
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// Same handling as invocar's failure: the empty state shows a server-error
					// message and a toast, whatever the status.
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
		} else {
			// Offline before the token request: the same no-connection handling as in invocar.
			pb_cargando.setVisibility(View.INVISIBLE);
			if(listView.getCount()==0){
				tv_emptystate.setVisibility(View.VISIBLE);
				iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
				iv_emptystate.setVisibility(View.VISIBLE);
				tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
			}else{
				NetworkUtil.mostrarDialog(mainActivity);
			}
		}
	}

}
