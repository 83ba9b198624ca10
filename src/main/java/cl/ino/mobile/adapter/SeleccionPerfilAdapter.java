/*
 * Supplies rows for a list of Perfil objects, each showing the profile's name next to an avatar.
 * getView reuses recycled rows through a ViewHolder tag. The avatar comes from the gender stored
 * in the inoPreferences shared preferences, so every row gets the same image. addItem appends to
 * the list passed to the constructor.
 */
package cl.ino.mobile.adapter;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cl.ino.mobile.R;
import cl.ino.mobile.model.CircularImageView;
import cl.ino.mobile.model.Perfil;

import java.util.ArrayList;
import java.util.List;

public class SeleccionPerfilAdapter extends BaseAdapter {

	private AppCompatActivity activity;
	private List<Perfil> perfiles;
	/**
	 * Per instance, set from the context passed to the constructor.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Read on every getView call. The constructor opens inoPreferences in private mode.
	 */
	private SharedPreferences settings;
	
	public SeleccionPerfilAdapter(AppCompatActivity activity, ArrayList<Perfil> profs) {
		this.activity = activity;
		this.perfiles = profs;
		inflater = (LayoutInflater) this.activity
				.getSystemService(this.activity.LAYOUT_INFLATER_SERVICE);
		settings = activity.getSharedPreferences("inoPreferences",
				activity.MODE_PRIVATE);
	}

	/**
	 * Appends to the caller's list. As with any BaseAdapter, the list view shows the new row only
	 * after notifyDataSetChanged.
	 */
	public void addItem(final Perfil item) {
		perfiles.add(item);
	}

	@Override
	public int getCount() {
		return perfiles.size();
	}

	@Override
	public Object getItem(int position) {
		return perfiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		final ViewHolder holder;
		// A null convertView means there is no recycled row. Otherwise its tag holds the cached
		// views.
		if (itemView == null) {
			itemView = inflater.inflate(
					R.layout.listview_item_seleccion, null);
			holder = new ViewHolder();
			holder.nombrePerfil = (TextView) itemView
					.findViewById(R.id.txtNombrePerfil);
			holder.imagenPerfil = (CircularImageView) itemView.findViewById(R.id.imageView_perfil);
			itemView.setTag(holder);
		} else {
			holder = (ViewHolder) itemView.getTag();
		}

		// obtiene el perfil
		Perfil item = perfiles.get(position);

		// seteamos los datos en la vista correspondientes
		holder.nombrePerfil.setText(item.getNombre());
		// The avatar depends on the stored genero value, not on the profile. F, ignoring case,
		// shows the female drawable, and any other or missing value shows the male one.
		if (settings.getString("genero", "").equalsIgnoreCase("F")){
			holder.imagenPerfil.setImageDrawable(activity.getResources().getDrawable(R.drawable.female));		
		}else{
			holder.imagenPerfil.setImageDrawable(activity.getResources().getDrawable(R.drawable.male));
		}
		return itemView;
	}

	static class ViewHolder {

		TextView nombrePerfil;
		CircularImageView imagenPerfil;
	}
}
