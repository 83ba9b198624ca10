/*
 * Supplies rows for a list of Solicitud questions, each showing its id, date, question text and,
 * when present, the answer. getView reuses a recycled row only if it carries a ViewHolder tag. It
 * hides the answer section when the answer is the text null.
 */
package cl.ino.mobile.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cl.ino.mobile.R;
import cl.ino.mobile.model.Solicitud;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class SolicitudAdapter extends BaseAdapter {
	/**
	 * The constructor replaces this with the caller's list, so the adapter reads that list
	 * directly.
	 */
	private ArrayList<Solicitud> solicitudes = new ArrayList<Solicitud>();
	private DisplayImageOptions options;
	private Context context;
	public SolicitudAdapter(Context context,
			ArrayList<Solicitud> data) {
		this.context = context;
		solicitudes = data;
	}

	@Override
	public int getCount() {

		return solicitudes.size();
	}

	@Override
	public Object getItem(int position) {

		return solicitudes.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		View v = convertView;
		// A recycled view without a tag is inflated anew, because the holder cast below needs the
		// tag.
		if (v == null || v.getTag() == null) {
			v = View.inflate(context,
					R.layout.listview_item_pregunta_teleortodoncia, null);

			holder = new ViewHolder();
			holder.id = (TextView) v.findViewById(R.id.idSolicitud);
			holder.descripcion = (TextView) v.findViewById(R.id.descPregunta);
			holder.fecha = (TextView) v.findViewById(R.id.fechaSolicitud);
			holder.respuesta = (TextView) v.findViewById(R.id.descRespuesta);
			holder.respuestaLayout = (LinearLayout)v.findViewById(R.id.respuestaLayout);
			v.setTag(holder);

		} else {
			holder = (ViewHolder) v.getTag();
		}

		// obtiene la solicitud
		Solicitud item = solicitudes.get(position);

		holder.descripcion.setText(item.getDescripcion());
		// For example, an id of 42 is shown as ID:42.
		holder.id.setText("ID:"+item.getId());
		holder.fecha.setText(item.getFecha());
		// A missing answer arrives as the literal text null, ignoring case, and then the answer
		// section is hidden with GONE so it takes no space. Any other value, even an empty one, is
		// shown.
		if (!item.getRespuesta().equalsIgnoreCase("null")){
			holder.respuesta.setText(item.getRespuesta());
			holder.respuestaLayout.setVisibility(View.VISIBLE);
		}else{
			holder.respuestaLayout.setVisibility(View.GONE);
		}
		
		return v;
	}

	static class ViewHolder {
		TextView descripcion;
		TextView fecha;
		TextView id;
		TextView respuesta;
		LinearLayout respuestaLayout;
	}
}
