/*
 * Lists the notifications for the patient identified by the stored "ficha", fetched from a web
 * service and shown through a NotificacionesAdapter. onCreateView inflates the layout once and
 * triggers the first load, and pull-to-refresh triggers cargaNotificaciones again. That method
 * checks connectivity, swaps in an empty adapter, builds the query parameters and hands off to
 * invocarWS, which issues a GET and fills the adapter in its callback. The empty-state text, image
 * and progress bar are shared across these methods and show the loading, empty, offline and error
 * states. The identity of the adapter field tells the current request apart from older ones.
 */
package cl.ino.mobile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import cl.ino.mobile.adapter.NotificacionesAdapter;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.model.Notificacion;
import cl.ino.mobile.utils.NetworkUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pantalla que muestra un listado de las notificaciones asociadas a un paciente 
 *
 */
public class FragmentNotificaciones extends Fragment {

	private MainActivity mainActivity;
	
	private View rootView;

    private SharedPreferences preferences;
	
	private SwipeRefreshLayout mSwipeRefreshLayout;
	
	private ListView notificacionesList;

	private NotificacionesAdapter notificacionesAdapter;

	private TextView tv_emptystate;

	private RelativeLayout rl_emptystate;

	private ProgressBar pb_cargando;

	private ImageView iv_emptystate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// The title and the coin counter belong to the shared activity, so they are set on every
    	// view creation rather than only on first inflation.
    	mainActivity.getSupportActionBar().setTitle("Notificaciones");

		mainActivity.findViewById(R.id.cantidad_coins).setVisibility(View.GONE);

    	preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);

    	// Only the first creation loads data; returning to a cached view keeps the list it already
    	// had.
    	if(rootView == null){
			rootView = inflater.inflate(R.layout.fragment_notificaciones, container, false);
			notificacionesList = rootView.findViewById(R.id.listNotificaciones_listado);

			tv_emptystate = rootView.findViewById(R.id.textViewEmptyState);
			rl_emptystate = rootView.findViewById(R.id.rl_empty_state);
			pb_cargando = rootView.findViewById(R.id.progressBarCargando);
			iv_emptystate = rootView.findViewById(R.id.imageViewEmptyState);
			// While the adapter has no items, the ListView shows rl_emptystate instead of rows, so
			// the text and spinner inside it double as a loading indicator.
			notificacionesList.setEmptyView(rl_emptystate);

			mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.notificaciones_swipe_refresh_layout);
			tv_emptystate.setVisibility(View.VISIBLE);
			iv_emptystate.setVisibility(View.INVISIBLE);
			pb_cargando.setVisibility(View.VISIBLE);
			tv_emptystate.setText("Cargando información...");

			cargaNotificaciones();
		}

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				cargaNotificaciones();
			}
		});
		
		notificacionesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Toast.makeText(getContext(), view.toString(), Toast.LENGTH_SHORT).show();
			}
		});

    	return rootView;
    }

	public void cargaNotificaciones() {

		// When offline, the method returns before the adapter is replaced, so existing rows stay
		// visible and only a dialog is shown. With an empty list, the empty state switches to the
		// no-connection icon and message instead.
		if(!NetworkUtil.checkInternet(mainActivity)){
			pb_cargando.setVisibility(View.INVISIBLE);
			mSwipeRefreshLayout.setRefreshing(false);
			if (notificacionesList.getCount() == 0) {
				tv_emptystate.setVisibility(View.VISIBLE);
				iv_emptystate.setImageResource(R.drawable.ic_es_sin_conexion);
				iv_emptystate.setVisibility(View.VISIBLE);
				tv_emptystate.setText(R.string.internetUtility_noInternet_mensaje);
			}else {
				NetworkUtil.mostrarDialog(mainActivity);
			}
			return;
		}
		// Se "borran" todas las respuestas actuales desde la lista
		notificacionesAdapter = new NotificacionesAdapter(mainActivity, new ArrayList<>());

		// Se setea el adaptador
		notificacionesList.setAdapter(notificacionesAdapter);
		// A missing ficha gives an empty string, so the URL then ends straight after the base
		// constant.
		String ficha = preferences.getString("ficha", "");
		// Se obtiene el token
		RequestParams params = new RequestParams();
		params.put("app", "INOORTODONCIA");
		params.put("os", "ANDROID");
		params.put("version", "3.9.4");
		params.put("token", preferences.getString("token", ""));
		// Se invoca al Web Service respectivo
		invocarWS(params, ficha);
	}

    public void invocarWS(RequestParams params,  String ficha) {
    	AsyncHttpClient client = new AsyncHttpClient();
		// No retries and 5-second timeouts, so a slow server quickly lands in onFailure.
		client.setMaxRetriesAndTimeout(0, 5000);
		client.setTimeout(5000);
		// Captures the adapter that belongs to this request so the callback can detect a newer
		// load.
		final NotificacionesAdapter adapter = notificacionesAdapter;
    	client.get(Default.URL_NOTIFICACIONES + ficha + "?", params, new AsyncHttpResponseHandler() {
    		
    		@Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// If another load replaced the adapter after this request started, its response is
				// stale and ignored. For example, with refreshes A then B, a late reply to A is
				// discarded instead of filling B's list. onFailure has no such check.
				if (adapter != notificacionesAdapter)
					return;

    			try {
					//Parsear los datos enviados por el WS al Documento JSON
					String str = null;
					JSONObject jsonObject = null;
					try {
						str = new String(responseBody, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					jsonObject = new JSONObject(str);
					JSONObject peticionJSON = jsonObject.getJSONObject("peticion");
					if(peticionJSON.getBoolean("exito")){
						// A JSON null "object" comes back as JSONObject.NULL, whose text is
						// "null"; in that case the server's message becomes the empty-state text.
						if(!jsonObject.get("object").toString().equalsIgnoreCase("null")){
							JSONArray jsonArray = jsonObject.getJSONArray("object");
							int jsonArrayLength = jsonArray.length();
							JSONObject jsonObject2 = null;
							Notificacion notificacion = null;
							for(int a = 0; a < jsonArrayLength; a++){
								jsonObject2 = jsonArray.getJSONObject(a);

								String fecha = jsonObject2.getString("fecha");
								// The incoming dd/MM/yy value is reparsed and rewritten as the
								// Spanish long form, weekday d de month de four-digit year. A bad
								// date throws ParseException, which stops the loop and leaves the
								// items added so far in place.
								Date ndate = new SimpleDateFormat("dd/MM/yy").parse(fecha);
								fecha = new SimpleDateFormat("EEEE d 'de' MMMM 'de' yyyy", new Locale("es", "ES")).format(ndate);

								// The constructor takes message, formatted date, read flag and id,
								// all as strings.
								notificacion = new Notificacion(jsonObject2.getString("mensaje"),
                                        fecha,
										jsonObject2.getString("notificacionLeida"),
										jsonObject2.getString("id"));
								// Rows go into the adapter held in the field, and the list is
								// refreshed once by notifyDataSetChanged at the end.
								notificacionesAdapter.addItem(notificacion);
							}
						} else{
							tv_emptystate.setText(peticionJSON.getString("mensaje"));
						}
					} else {
						Toast.makeText(mainActivity.getApplicationContext(), peticionJSON.getString("mensaje"), Toast.LENGTH_LONG).show();
						tv_emptystate.setText(peticionJSON.getString("mensaje"));
						// Only this error code calls mainActivity.cerrarSesion(); other failures
						// just show the message.
						if(peticionJSON.getString("codigo").equalsIgnoreCase("ERR-001")){
							mainActivity.cerrarSesion();
						}
					}
    			} catch (JSONException e) {
					Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor." ,Toast.LENGTH_LONG).show();
					tv_emptystate.setText("Ocurrió un problema en el servidor.");
					e.printStackTrace();
				} catch (ParseException e) {
					tv_emptystate.setText("Ocurrió un problema en el servidor.");
					e.printStackTrace();
				}
				// With no rows, the icon and text show and the spinner hides. With rows, the
				// ListView hides the empty view itself.
				if(notificacionesAdapter.getCount()==0){
					tv_emptystate.setVisibility(View.VISIBLE);
					iv_emptystate.setVisibility(View.VISIBLE);
					pb_cargando.setVisibility(View.INVISIBLE);
				}
				// Scales the list from 0 to full size around its centre over 300 ms, with a slight
				// overshoot; the listener does nothing.
				ScaleAnimation anim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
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
				notificacionesList.startAnimation(anim);
	            // These steps run after the try, so the refresh indicator also stops when parsing
	            // fails.
	            mSwipeRefreshLayout.setRefreshing(false);
				notificacionesAdapter.notifyDataSetChanged();
    		}

    		@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Failure always shows the error state, and because cargaNotificaciones already
				// emptied the adapter, the empty view with this text is what remains on screen.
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
    	});
    }
}
