/*
 * Shows the clinical photo gallery as a grid and opens a swipeable full-screen viewer when a cell
 * is tapped. onCreateView shows a loading state and calls invocar once with the app, os, version
 * and session-token parameters. invocar's success callback fills the static IMAGES array with one
 * "foto" URL per entry and sets it as the grid adapter; the click listener reads the same array.
 * Errors and empty results reuse a shared set of empty-state views, and code ERR-001 ends the
 * session.
 */
package cl.ino.mobile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import cl.ino.mobile.adapter.GaleriaFotoClinicaAdapter;
import cl.ino.mobile.adapter.ImageOverlayView;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.NetworkUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.stfalcon.frescoimageviewer.ImageViewer;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGaleriaClinica extends Fragment {

	/**
	 * Indexes match grid positions, because the adapter and the viewer are both built from this
	 * array.
	 */
	public static String[] IMAGES;

	private MainActivity mainActivity;
	private AbsListView listView;
	private ImageOverlayView overlayView;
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
		mainActivity.getSupportActionBar().setTitle("Galeria de fotos");
		preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
		// The inflated layout is reused across onCreateView calls, so the view lookups run only
		// once.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_grid_galeria_foto, container, false);
			listView = (GridView) rootView.findViewById(R.id.gr_galeria_clinica);
			tv_emptystate = (TextView) rootView.findViewById(R.id.textViewEmptyState);
			rl_emptystate = (RelativeLayout) rootView.findViewById(R.id.rl_empty_state);
			pb_cargando = (ProgressBar) rootView.findViewById(R.id.progressBarCargando);
			iv_emptystate = (ImageView) rootView.findViewById(R.id.imageViewEmptyState);
		}

		// The empty-state view stays visible until the adapter has items, starting with a loading
		// message.
		listView.setEmptyView(rl_emptystate);
		tv_emptystate.setVisibility(View.VISIBLE);
		iv_emptystate.setVisibility(View.INVISIBLE);
		pb_cargando.setVisibility(View.VISIBLE);
		tv_emptystate.setText("Cargando información...");

		RequestParams requestParams = new RequestParams();
		requestParams.put("app", "INOORTODONCIA");
		requestParams.put("os", "ANDROID");
		requestParams.put("version", "3.9.4");
		requestParams.put("token", preferences.getString("token", ""));
		invocar(requestParams);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// A new overlay is created for each tap and attached to the viewer, which opens at
				// the tapped image.
				overlayView = new ImageOverlayView(getContext());
				new ImageViewer.Builder<>(getContext(), IMAGES)
						.setStartPosition(position)
						.setOverlayView(overlayView)
						.show();
			}
		});
		return rootView;

	}

	public void invocar(RequestParams requestParams) {

		if (NetworkUtil.checkInternet(mainActivity)) {
			AsyncHttpClient client = new AsyncHttpClient();
			// No retries and a 5000 ms timeout before onFailure runs.
			client.setMaxRetriesAndTimeout(0, 5000);
			client.setTimeout(5000);


			client.get(Default.URL_FOTOS_CLINICA, requestParams, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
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
							// When "object" is JSON null, the grid is left as it was and the
							// empty-state check below shows "No hay fotos para mostrar".
							if (!obj.get("object").toString().equalsIgnoreCase("null")) {
								JSONArray arreglo = obj.getJSONArray("object");
								// The array is sized from the response; with 4 entries it holds
								// IMAGES[0] to IMAGES[3], and a missing "foto" key gives an empty
								// string.
								IMAGES = new String[arreglo.length()];
								for (int i = 0; i < arreglo.length(); i++) {
									JSONObject jsonObject1 = arreglo.getJSONObject(i);
									IMAGES[i] = jsonObject1.optString("foto");
								}


								listView.setAdapter(new GaleriaFotoClinicaAdapter(mainActivity, IMAGES));
								listView.deferNotifyDataSetChanged();

							}
						}else {
							// When exito is false, the server's message is shown, and code ERR-001
							// also calls cerrarSesion.
							Toast.makeText(mainActivity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
							if (peticion.getString("codigo").equalsIgnoreCase("ERR-001")) {
								mainActivity.cerrarSesion();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}


					// Runs after success and after any parse error, but only replaces the spinner
					// when the grid is still empty.
					if(listView.getCount()==0){
						tv_emptystate.setVisibility(View.VISIBLE);
						iv_emptystate.setVisibility(View.VISIBLE);
						pb_cargando.setVisibility(View.INVISIBLE);
						tv_emptystate.setText("No hay fotos para mostrar");
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// Every failure shows the same server-error text and toast, whatever the
					// status code.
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
			// When offline, an empty grid shows the no-connection image and message, while a
			// filled grid keeps its photos and shows a dialog.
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
