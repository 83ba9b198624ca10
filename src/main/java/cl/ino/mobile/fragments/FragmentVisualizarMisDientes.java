/*
 * Runs a slideshow of tooth photos whose URLs and file names arrive as two parallel string arrays
 * in the fragment arguments. Three image views show the current photo and its two neighbours. The
 * previous, next and play buttons and the timer task all follow the same steps: move
 * posicionActual with wrap-around, show the date taken from the matching name, call desplegarFoto,
 * then cross-fade. Play starts a Timer that advances every 4 seconds on the UI thread until stop
 * is set or the fragment is destroyed. Both arrays must be non-empty and at least as long as the
 * URL array.
 */
package cl.ino.mobile.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.ImageSwitcherAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment que despliega las fotos de los dientes
 */
public class FragmentVisualizarMisDientes extends Fragment {


	private ImageView imagenActual;
	private ImageView imagenAnterior;
	private ImageView imagenSiguiente;
	private MainActivity mainActivity;
	private View rootView;
	private ImageSwitcherAdapter adapter;
	private String[] urlsFoto;
	private String[] fechaFoto;
	/**
	 * Holds only the newest Timer; tasks of a replaced timer compare against it and do nothing.
	 */
	private Timer timer;

	/**
	 * Index into both urlsFoto and fechaFoto of the photo in imagenActual, kept in 0..arraySize-1
	 * by wrapping; only the play button resets it to 0.
	 */
	private int posicionActual = 0;

	/**
	 * Length of urlsFoto, refreshed on every onCreateView and used as the wrap bound.
	 */
	private int arraySize = 0;

	/**
	 * Set by the play button in its stop state and read by the timer task, which then cancels the
	 * timer on its next tick.
	 */
	private boolean stop = false;

	private DisplayImageOptions options;

	private ImageView iv_anterior;
	private ImageView iv_play;
	private ImageView iv_siguiente;
	/**
	 * Toggles between "PLAY" and "STOP" to decide what the play button does next.
	 */
	private String estadoBotonPlay = "PLAY";
	private TextView fecha_foto;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a MainActivity, or this cast throws; it supplies the action bar and
		// runOnUiThread.
		mainActivity = (MainActivity) getActivity();
	}

	@Override
	public void onDestroy() {
		// Cancelling here stops later ticks from touching views after destruction, and clearing
		// the field makes any already queued task fail its identity check.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	/**
	 * Retorna la vista principal para esta opcion
	 * 
	 * @param inflater
	 *            El parametro inflater
	 * @param container
	 *            El parametro container
	 * @param savedInstanceState
	 *            El parametro savedInstanceState
	 * 
	 * @return Vista
	 * 
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		mainActivity.getSupportActionBar().setTitle("Visualización");

		// The view and its children are inflated and looked up once; arguments and listeners are
		// still re-read and re-bound on every call.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_visualizar_mis_dientes, container, false);

			imagenActual = (ImageView) rootView.findViewById(R.id.imagenPrev);
			imagenAnterior = (ImageView) rootView.findViewById(R.id.imagenAnterior);
			imagenSiguiente = (ImageView) rootView.findViewById(R.id.imagenSiguiente);
			iv_anterior = (ImageView) rootView.findViewById(R.id.imageViewFotoAnterior);
			iv_play = (ImageView) rootView.findViewById(R.id.imageViewReproducirFotos);
			iv_siguiente = (ImageView) rootView.findViewById(R.id.imageViewFotoSiguiente);
			
			fecha_foto = (TextView) rootView.findViewById(R.id.fechaFoto);
			fecha_foto.setCompoundDrawablesWithIntrinsicBounds(R.drawable.calendario_simple, 0, 0, 0);			
			
		}

		final Bundle bundle = getArguments();

		// The URL at index i and the name at index i describe the same photo; an empty array makes
		// fechaFoto[0] below throw.
		urlsFoto = bundle.getStringArray("Urls");
		
		fechaFoto = bundle.getStringArray("Fechas");
		arraySize = urlsFoto.length;
		
		// Only the part before the first underscore is shown, with dashes turned into slashes, so
		// "dd-mm-yyyy_hh-mm-ss.jpg" shows "dd/mm/yyyy".
		final String[] fecha_div = fechaFoto[posicionActual].split("_");
		fecha_div[0] = fecha_div[0].replace("-", "/");
		fecha_foto.setText(fecha_div[0]);
		iv_anterior.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Going back from the first photo wraps to the last; with 3 photos, 0 becomes 2.
				if (posicionActual > 0) {
					posicionActual--;
				}
				else {
					posicionActual = arraySize - 1;
				}

				final String[] fecha_div = fechaFoto[posicionActual].split("_");
				fecha_div[0] = fecha_div[0].replace("-", "/");
				// This handler reads index 1, so every name must contain an underscore here or an
				// exception is thrown.
				fecha_div[1] = fecha_div[1].replace("-", ":");
				fecha_div[1] = fecha_div[1].replace(".jpg", "");
				fecha_foto.setText(fecha_div[0]);
				
				desplegarFoto();

				// Fades out the neighbour the user moved away from while the new current photo
				// fades in over 2.5 seconds.
				ObjectAnimator.ofFloat(imagenSiguiente, View.ALPHA, 1, 0).setDuration(2500).start();

				ObjectAnimator.ofFloat(imagenActual, View.ALPHA, 0, 1).setDuration(2500).start();

			}
		});
		// Must be built before desplegarFoto below, which passes these options; RGB_565 uses 2
		// bytes per pixel instead of the 4 that ARGB_8888 needs, and EXIF orientation is honoured.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_logo).showImageForEmptyUri(R.drawable.ic_not_found)
				.showImageOnFail(R.drawable.ic_on_fail).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		desplegarFoto();
		iv_siguiente.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Going forward from the last photo wraps to 0.
				if (posicionActual < arraySize - 1) {
					posicionActual++;
				}
				else {
					posicionActual = 0;
				}
				final String[] fecha_div = fechaFoto[posicionActual].split("_");
				fecha_div[0] = fecha_div[0].replace("-", "/");
				fecha_div[1] = fecha_div[1].replace("-", ":");
				fecha_div[1] = fecha_div[1].replace(".jpg", "");
				fecha_foto.setText(fecha_div[0]);
				
				desplegarFoto();

				ObjectAnimator.ofFloat(imagenAnterior, View.ALPHA, 1, 0).setDuration(2500).start();

				ObjectAnimator.ofFloat(imagenActual, View.ALPHA, 0, 1).setDuration(2500).start();

			}
		});

		
		iv_play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Starting resets to photo 0, but the timer fires at once with delay 0 and
				// advances first, so with 3 photos the first one shown is index 1.
				if (estadoBotonPlay.equalsIgnoreCase("PLAY")) {
					estadoBotonPlay = "STOP";

					stop = false;
					posicionActual = 0;
					iv_play.setImageResource(R.drawable.ic_icono_stop_mis_dientes);
					reproducirFotos();

				}
				else {
					// Stopping only raises the flag; the timer itself is cancelled on its next
					// tick, up to 4 seconds later.
					stop = true;
					iv_play.setImageResource(R.drawable.ic_icono_play_mis_dientes);
					estadoBotonPlay = "PLAY";
				}

			}
		});
		return rootView;
	}

	/**
	 * Metodo encargado de reproducir las fotos
	 */
	public void reproducirFotos() {
		// Cancelling the old timer keeps at most one timer scheduled when play is pressed again.
		if (timer != null) {
			timer.cancel();
		}
		final Timer timerActual = new Timer();
		timer = timerActual;
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				mainActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A runnable posted by an older timer may still reach the UI thread after
						// replacement or onDestroy; the identity check drops it.
						if (timer != timerActual) {
							return;
						}
						// On stop the timer cancels itself and clears the field, so a later play
						// builds a new one.
						if (stop) {
							timer.cancel();
							timer = null;
						}
						else {
							if (posicionActual < arraySize - 1) {
								posicionActual++;
							}
							else {
								posicionActual = 0;
							}

							final String[] fecha_div = fechaFoto[posicionActual].split("_");
							fecha_div[0] = fecha_div[0].replace("-", "/");
							fecha_foto.setText(fecha_div[0]);
													
							desplegarFoto();
							ObjectAnimator.ofFloat(imagenAnterior, View.ALPHA, 1, 0).setDuration(2500).start();

							ObjectAnimator.ofFloat(imagenActual, View.ALPHA, 0, 1).setDuration(2500).start();
						}
					}
				});

			}
		}, 0, 4000);
	}

	/**
	 * Metodo encargado de desplegar las fotos
	 */
	public void desplegarFoto() {
		// Finds the neighbours of posicionActual with wrap-around: with 3 photos, 0 gives anterior
		// 2 and siguiente 1, and 2 gives anterior 1 and siguiente 0; with one photo all three are
		// 0.
		int siguiente = 0;
		int anterior = 0;

		if (posicionActual < arraySize - 1) {
			if (posicionActual == 0) {
				anterior = arraySize - 1;
			}
			else {
				anterior = posicionActual - 1;
			}
			siguiente = posicionActual + 1;
		}
		else {
			// Con una sola foto la anterior es la misma foto
			anterior = posicionActual == 0 ? arraySize - 1 : posicionActual - 1;
			siguiente = 0;
		}

		
		// Loading runs asynchronously; the listeners are empty, so the options' placeholder, empty
		// and failure images are the only feedback.
		ImageLoader.getInstance().displayImage(urlsFoto[posicionActual], imagenActual, options, new SimpleImageLoadingListener() {

			@Override
			public void onLoadingStarted(final String imageUri, final View view) {
			}

			@Override
			public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
			}
		}, new ImageLoadingProgressListener() {

			@Override
			public void onProgressUpdate(final String imageUri, final View view, final int current, final int total) {
			}
		});
		
		ImageLoader.getInstance().displayImage(urlsFoto[anterior], imagenAnterior, options, new SimpleImageLoadingListener() {

			@Override
			public void onLoadingStarted(final String imageUri, final View view) {
			}

			@Override
			public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
			}
		}, new ImageLoadingProgressListener() {

			@Override
			public void onProgressUpdate(final String imageUri, final View view, final int current, final int total) {
			}
		});
		
		ImageLoader.getInstance().displayImage(urlsFoto[siguiente], imagenSiguiente, options, new SimpleImageLoadingListener() {

			@Override
			public void onLoadingStarted(final String imageUri, final View view) {
			}

			@Override
			public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
			}
		}, new ImageLoadingProgressListener() {

			@Override
			public void onProgressUpdate(final String imageUri, final View view, final int current, final int total) {
			}
		});
	}

	/**
	 * Antes de iniciar el fragment
	 * 
	 * @param activity
	 *            El parametro activity
	 */
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

	}

	/**
	 * Salir del fragment
	 */
	@Override
	public void onDetach() {
		super.onDetach();

	}
}
