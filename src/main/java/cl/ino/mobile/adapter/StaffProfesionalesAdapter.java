/*
 * Supplies rows for a list of StaffProfesional entries, showing name, university, position and a
 * photo fetched by the Universal Image Loader singleton. Each getView call runs initImageLoader
 * and rebuilds the display options before binding the row. It then asks the loader to fill the
 * photo view from the entry's URL. Rows are recycled through a ViewHolder tag, and a pending photo
 * request is cancelled when a recycled row gets an entry without a URL.
 */
package cl.ino.mobile.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cl.ino.mobile.R;
import cl.ino.mobile.model.CircularImageView;
import cl.ino.mobile.model.StaffProfesional;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class StaffProfesionalesAdapter extends BaseAdapter {
	private DisplayImageOptions options;
	/**
	 * Fades each image URI in the first time it loads. The record of URIs already seen is static
	 * and shared by all instances.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private CircularImageView iv;

	private AppCompatActivity activity;
	private List<StaffProfesional> staffProfesionals;
	/**
	 * Per instance, set from the context passed to the constructor.
	 */
	private LayoutInflater inflater = null;
	private SharedPreferences preferences;
	
	public StaffProfesionalesAdapter(AppCompatActivity activity, ArrayList<StaffProfesional> staffs) {
		this.activity = activity;
		this.staffProfesionals = staffs;
		inflater = (LayoutInflater) this.activity
				.getSystemService(this.activity.LAYOUT_INFLATER_SERVICE);
		preferences = this.activity.getSharedPreferences("inoPreferences",
				this.activity.MODE_PRIVATE);

	}

	/**
	 * Configures the process-wide ImageLoader. Settings: thread priority NORM_PRIORITY - 2 (5 - 2
	 * = 3), one cached size per image in memory, MD5-named disk files, and a disk cache of 50 *
	 * 1024 * 1024 = 52,428,800 bytes. Loading runs last-in-first-out, so the most recently
	 * requested rows are served first.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
				context);
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.writeDebugLogs();

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config.build());
	}
	
	/**
	 * Appends to the caller's list. The list view shows the new row only after
	 * notifyDataSetChanged.
	 */
	public void addItem(final StaffProfesional item) {
		staffProfesionals.add(item);
	}

	@Override
	public int getCount() {
		return staffProfesionals.size();
	}

	@Override
	public Object getItem(int position) {
		return staffProfesionals.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		initImageLoader(activity);
		// Sets the placeholder drawables shown while loading, for an empty URI, and for a failed
		// load.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_logo)
				.showImageForEmptyUri(R.drawable.ic_not_found)
				.showImageOnFail(R.drawable.ic_on_fail).build();

		View itemView = convertView;
		final ViewHolder holder;
		// A null convertView means there is no recycled row. Otherwise its tag holds the cached
		// views.
		if (itemView == null) {
			itemView = inflater.inflate(
					R.layout.listview_item_staffprofesional, null);
			holder = new ViewHolder();
			holder.nombre = (TextView) itemView
					.findViewById(R.id.listStaff_item_nombre);
			holder.universidad = (TextView) itemView
					.findViewById(R.id.listStaff_item_universidad);
			holder.cargo = (TextView) itemView
					.findViewById(R.id.listStaff_item_cargo);
			holder.foto = (RoundedImageView) itemView.findViewById(R.id.imageView_perfil);
			itemView.setTag(holder);
		} else {
			holder = (ViewHolder) itemView.getTag();
		}

		// obtiene el profesional
		StaffProfesional item = staffProfesionals.get(position);

		// seteamos los datos en la vista correspondientes
		holder.nombre.setText(item.getNombreCompleto());
		holder.universidad.setText(item.getUniversidad());
		holder.cargo.setText(item.getCargo());
		// The literal text null, ignoring case, marks a missing photo. For it, the pending load on
		// this recycled view is cancelled and the image cleared, so the previous entry's photo
		// does not remain.
		if (!item.getUrl_foto().equalsIgnoreCase("null")){
			ImageLoader.getInstance().displayImage(item.getUrl_foto(), holder.foto, options);
		} else {
			ImageLoader.getInstance().cancelDisplayTask(holder.foto);
			holder.foto.setImageDrawable(null);
		}
		return itemView;
	}

	/**
	 * Downloads and decodes an image synchronously. It returns null if opening or reading throws
	 * IOException or if the data can't be decoded. As a blocking network call it cannot run on
	 * Android's main thread.
	 */
	private Bitmap getImageBitmap(String url) {
		Bitmap bm = null;
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (IOException e) {
		}
		return bm;
	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Wrapped as a synchronized list, so each add and contains call is synchronized. Entries
		 * are never removed, so each URI fades in at most once per process.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// A URI fades in over 500 ms only on its first completed load. Later loads of the
				// same URI show it directly.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Cached views of one staff row, stored as the row's tag.
	 */
	static class ViewHolder {

		TextView nombre;
		TextView universidad;
		TextView cargo;
		RoundedImageView foto;
	}
}
