/*
 * Binds a two-level list whose group rows are header strings and whose child rows are appointment
 * (Citas) or payment (Pagos) objects, looked up through a map keyed by those headers. getChildType
 * picks the row layout from the child's class, and getChildView inflates and fills the matching
 * layout. Appointment rows report button taps to the listener set with setCustomButtonListner,
 * passing an action string with the child and group positions. Payment rows can decode an embedded
 * Base64 PDF into the cache directory and open it in WebViewActivity. Headers and children are
 * read from the same list and map, so the two must stay in step.
 */
package cl.ino.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.WebViewActivity;
import cl.ino.mobile.fragments.FragmentResumen;
import cl.ino.mobile.model.Citas;
import cl.ino.mobile.model.Pagos;

import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ResumenExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Receives appointment button taps. It stays null until setCustomButtonListner is called, and
	 * every click handler checks for null before calling it.
	 */
	customButtonListener customListner;
	private Context Mcontext;
	private ArrayList<String> MlistDataHeader;
	/**
	 * Maps each header string to its children. Every entry of MlistDataHeader must be a key here,
	 * or getChild and getChildrenCount fail on the null list.
	 */
	private HashMap<String, List<Object>> listChildData;
	/**
	 * These are the values getChildType returns. They must stay within 0 to getChildTypeCount() -
	 * 1, because the list keeps separate recycled views per type.
	 */
	private final int VIEW_TYPE_CITAS = 0;
	private final int VIEW_TYPE_PAGOS = 1;
	private FragmentResumen btnRetorno;

	/**
	 * Callback for the appointment row buttons. getChildView passes the child position as row and
	 * the group position as col.
	 */
	public interface customButtonListener {
		public void onButtonClickListner(String accion, View v, int row, int col);
	}

	public ResumenExpandableListAdapter(Context context,
			ArrayList<String> listDataHeader,
			HashMap<String, List<Object>> mListChildData) {
		this.Mcontext = context;
		this.MlistDataHeader = listDataHeader;
		this.listChildData = mListChildData;
	}

	/**
	 * Retorna el tipo de la vista dependiendo del tipo que es el objeto
	 */
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// Any child that is not a Citas is treated as a payment. Children must therefore be Citas
		// or Pagos, since anything else is later cast to Pagos and fails.
		Object c = getChild(groupPosition, childPosition);
		if (c instanceof Citas) {
			return VIEW_TYPE_CITAS;
		} else {
			return VIEW_TYPE_PAGOS;
		}
	}

	/***
	 * Se define el numero de tipos de Items que contiene el ListView
	 */
	@Override
	public int getChildTypeCount() {
		// Must equal the number of distinct values getChildType can return, here 0 and 1.
		return 2;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Looks up the group's header string first, then indexes into that header's list in the
		// map.
		return this.listChildData.get(this.MlistDataHeader.get(groupPosition)).get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions. hasStableIds returns false to match, since an id changes
		// whenever items move.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.listChildData.get(this.MlistDataHeader.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.MlistDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.MlistDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

	/***
	 * Retorna el View con los datos del encabezado de cada seccion
	 */

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Unlike child rows, header rows reuse convertView and cache the title view in a
		// ViewHolderHeader tag.
		View itemView = convertView;
		final ViewHolderHeader holder;
		if (itemView == null) {
			LayoutInflater inflater = (LayoutInflater) Mcontext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.listview_header, null);
			holder = new ViewHolderHeader();
			holder.tv_titulo = (TextView) itemView.
					findViewById(R.id.textViewTituloHeader);
			itemView.setTag(holder);
		} else {
			holder = (ViewHolderHeader) itemView.getTag();
		}
		// The group object is the header string itself, so it also serves as the map key used by
		// getChild.
		String headerTitle = (String) getGroup(groupPosition);
		holder.tv_titulo.setText(headerTitle);
		return itemView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Holds the view references of one appointment row. A new holder is built on every
	 * getChildView call and captured by that row's click handlers.
	 */
	static class ViewHolderCita {

		TextView tv_diaCita;
		TextView tv_fechaCita;
		TextView tv_horaCita;
		TextView tv_doctor;
		TextView tv_unidad;
		TextView tv_descripcion;
		TextView tv_estado;

		ImageButton btn_cancelar;
		ImageButton btn_confirmar;
		ImageButton btn_ingreso;
		Button btn_proceso;
		LinearLayout ll_controles;
	}

	/**
	 * Holds the view references of one payment row, filled from a Pagos object.
	 */
	static class ViewHolderPago {

		TextView tv_fechaEmision;
		TextView tv_unidad;
		TextView tv_monto;
		Button btn_boleta;
		LinearLayout ll_color_boleta;
	}

	static class ViewHolderHeader {

		TextView tv_titulo;
	}

	/**
	 * LLena el ListView con los datos del detalle de los resumenes de pagos y
	 * citas
	 */
	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		View itemView = convertView;
		// Each call inflates a new layout for the child's type and does not reuse convertView, so
		// every view below is set up from scratch.
		int _tipo = getChildType(groupPosition, childPosition);

		LayoutInflater inflater = (LayoutInflater) Mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		/**
		 * se infla el layout dependiendo del listado, citas o pagos.
		 */
		switch (_tipo) {
		case VIEW_TYPE_CITAS:
			final ViewHolderCita viewHolderCita;
			itemView = inflater.inflate(R.layout.listview_item_resumen_citas, null);
			viewHolderCita = new ViewHolderCita();
			viewHolderCita.tv_diaCita = (TextView) itemView
					.findViewById(R.id.textViewDiaCita);
			viewHolderCita.tv_fechaCita = (TextView) itemView
					.findViewById(R.id.textViewFechaCita);
			viewHolderCita.tv_horaCita = (TextView) itemView
					.findViewById(R.id.textViewHoraCita);
			viewHolderCita.tv_doctor = (TextView) itemView
					.findViewById(R.id.textViewDrCita);
			viewHolderCita.tv_unidad = (TextView) itemView
					.findViewById(R.id.textViewEspecialidadCita);
			viewHolderCita.tv_descripcion = (TextView) itemView
					.findViewById(R.id.textViewDescripcionCita);
			viewHolderCita.btn_cancelar = (ImageButton) itemView
					.findViewById(R.id.cancelarCita);
			viewHolderCita.btn_confirmar = (ImageButton) itemView
					.findViewById(R.id.confirmarCita);
			viewHolderCita.btn_ingreso = (ImageButton) itemView
					.findViewById(R.id.registrarIngreso);
			viewHolderCita.btn_proceso = (Button) itemView
					.findViewById(R.id.btn_ver_progreso);
			viewHolderCita.tv_estado = (TextView) itemView
					.findViewById(R.id.TextViewEstadoCita);
			viewHolderCita.ll_controles = (LinearLayout) itemView
					.findViewById(R.id.layout_controles_cita);
			itemView.setTag(viewHolderCita);
			btnRetorno = new FragmentResumen();
			// Swaps in the pressed image before notifying the listener. Because rows are
			// re-inflated when rebuilt, the pressed look lasts only until the row is rebuilt.
			viewHolderCita.btn_confirmar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					viewHolderCita.btn_confirmar
							.setImageResource(R.drawable.confirmarcitapressed);
					if (customListner != null)
						customListner.onButtonClickListner("CONFIRMAR", v,
								childPosition, groupPosition);
				}
			});
			// Same pattern as the confirm button, reporting the ANULAR action.
			viewHolderCita.btn_cancelar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewHolderCita.btn_cancelar
							.setImageResource(R.drawable.cancelarcitapressed);
					if (customListner != null)
						customListner.onButtonClickListner("ANULAR", v,
								childPosition, groupPosition);
				}
			});
			// Same pattern as the confirm button, reporting the INGRESAR action.
			viewHolderCita.btn_ingreso.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewHolderCita.btn_ingreso
							.setImageResource(R.drawable.ingresopressed);
					if (customListner != null)
						customListner.onButtonClickListner("INGRESAR", v,
								childPosition, groupPosition);
				}
			});
			Citas c = (Citas) getChild(groupPosition, childPosition);

			// These six status codes show the pulsing progress button in place of the confirm,
			// cancel and check-in controls. Any other status shows the controls instead.
			if (c.getEstado().equalsIgnoreCase("ING")
					|| c.getEstado().equalsIgnoreCase("RCP")
					|| c.getEstado().equalsIgnoreCase("ASR")
					|| c.getEstado().equalsIgnoreCase("DRV")
					|| c.getEstado().equalsIgnoreCase("ASG")
					|| c.getEstado().equalsIgnoreCase("TRM")) {
				viewHolderCita.btn_proceso.setVisibility(View.VISIBLE);
				viewHolderCita.ll_controles.setVisibility(View.GONE);

				// Fades the button between full and 40% opacity, one second each way, back and
				// forth without end.
				AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.4f);
				animation1.setRepeatCount(Animation.INFINITE);
				animation1.setRepeatMode(Animation.REVERSE);
				animation1.setDuration(1000L);
				viewHolderCita.btn_proceso.setAnimation(animation1);
				viewHolderCita.btn_proceso.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						if (customListner != null)
							customListner.onButtonClickListner("PROCESO", view,
									childPosition, groupPosition);
					}
				});
				// Only the TRM status changes the button label. The other five codes keep the
				// layout's text.
				if (c.getEstado().equalsIgnoreCase("TRM")) {
					viewHolderCita.btn_proceso.setText("Ver detalles");
				}

			} else {
				viewHolderCita.ll_controles.setVisibility(View.VISIBLE);
				viewHolderCita.btn_proceso.setVisibility(View.GONE);
				// INVISIBLE rather than GONE keeps the confirm button's space, so the other
				// controls don't shift. Any value other than NO, ignoring case, hides the button.
				if (c.getConfirmada().equalsIgnoreCase("NO")) {
					viewHolderCita.btn_confirmar
							.setVisibility(View.VISIBLE);
				} else {
					viewHolderCita.btn_confirmar
							.setVisibility(View.INVISIBLE);
				}
			}

			Calendar cal = Calendar.getInstance();
			String diaDeLaSemana = "";
			// The date must split into at least three parts on '/', or indexing parts throws. The
			// new string swaps day and month for Date(String).
			String[] parts = c.getFechaCita().split("/");
			String date = parts[1] + "/" + parts[0] + "/" + parts[2];

			cal.setTime(new Date(date)); // convertimos la fecha de formato
											// dd/mm/yyyy a mm/dd/yyyy
			switch (cal.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				diaDeLaSemana = "Domingo";
				break;
			case Calendar.MONDAY:
				diaDeLaSemana = "Lunes";
				break;
			case Calendar.TUESDAY:
				diaDeLaSemana = "Martes";
				break;
			case Calendar.WEDNESDAY:
				diaDeLaSemana = "Miércoles";
				break;
			case Calendar.THURSDAY:
				diaDeLaSemana = "Jueves";
				break;
			case Calendar.FRIDAY:
				diaDeLaSemana = "Viernes";
				break;
			case Calendar.SATURDAY:
				diaDeLaSemana = "Sábado";
				break;
			}

			viewHolderCita.tv_diaCita.setText(diaDeLaSemana);
			viewHolderCita.tv_horaCita.setText(c.getHoraCita());
			viewHolderCita.tv_fechaCita.setText(c.getFechaCita());
			viewHolderCita.tv_doctor.setText(c.getDoctor());
			viewHolderCita.tv_unidad.setText(c.getUnidad());
			viewHolderCita.tv_descripcion.setText(c.getDescripcion());
			viewHolderCita.tv_estado.setText(c.getEstado());

			break;
		case VIEW_TYPE_PAGOS:
			itemView = inflater.inflate(R.layout.listview_item_resumen_pagos, null);
			final ViewHolderPago viewHolderPago = new ViewHolderPago();
			// se capturan los items del listview

			viewHolderPago.tv_fechaEmision = (TextView) itemView
					.findViewById(R.id.textViewFechaPago);
			viewHolderPago.tv_unidad = (TextView) itemView
					.findViewById(R.id.textViewDescripcionPago);
			viewHolderPago.tv_monto = (TextView) itemView
					.findViewById(R.id.textViewMontoPago);
			viewHolderPago.ll_color_boleta = (LinearLayout) itemView
					.findViewById(R.id.LayoutColorBoleta);
			viewHolderPago.btn_boleta = (Button) itemView
					.findViewById(R.id.btn_boleta);
			itemView.setTag(viewHolderPago);
			final Pagos pagos;
			pagos = (Pagos) getChild(groupPosition, childPosition);

			/**
			 * se valida si el objeto tiene un pdf de la boleta en su
			 * informacion.
			 */
			if (pagos.getPdfBase64().length() > 10) {
				viewHolderPago.btn_boleta.setVisibility(View.VISIBLE);
				viewHolderPago.btn_boleta
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									/**
									 * Decodificamos el pdf desde el string
									 * base64, lo guardamos en cache y lo
									 * abrimos en la WebViewActivity.
									 */
									if (pagos.getPdfBase64() != null) {
										// Flag 0 is Base64.DEFAULT. Every tap overwrites the same
										// cache file, temp.pdf, so only the last opened receipt is
										// on disk. An exception while decoding, writing or
										// starting the activity is logged and a message is
										// shown.
										byte[] pdfAsBytes = Base64.decode(
												pagos.getPdfBase64(), 0);
										// El path se le pasa mediante el Extra
										File mypath = new File(Mcontext.getCacheDir(), "temp.pdf");
										FileOutputStream os;
										// The inner finally closes the stream even if write fails.
										// The exception still reaches the outer catch.
										os = new FileOutputStream(mypath);
										try {
											os.write(pdfAsBytes);
										} finally {
											os.close();
										}
										Intent intent = new Intent(
												Mcontext,
												WebViewActivity.class);
										// WebViewActivity receives the PDF as a file path plus the
										// receipt number, not as the bytes themselves.
										intent.putExtra("flagBoleta", true);
										intent.putExtra("pdfPath", mypath.getAbsolutePath());
										intent.putExtra("nBoleta", pagos.getNumeroBoleta());
										Mcontext.startActivity(intent);
									}
								} catch (Exception e) {
									Log.e("ResumenAdapter", "No se pudo abrir la boleta", e);
									Toast.makeText(Mcontext, "No fue posible abrir la boleta.", Toast.LENGTH_LONG).show();
								}
							}
						});
			} else {
				viewHolderPago.btn_boleta.setVisibility(View.GONE);
			}

			String textoMonto = "";
			try {
				/**
				 * formateamos el String para colocar el formato de la
				 * moneda.
				 * Utilizamos el metodo getCurrencyInstance proporcionado
				 * por la clase NumberFormat para convertir el valor del
				 * Resumen de Pagos en un formato de moneda para mostrarls
				 * en el ListView.
				 */
				viewHolderPago.tv_fechaEmision.setText(pagos
						.getFechaEmision());
				viewHolderPago.tv_unidad.setText(pagos.getUnidad());
				// Formats the amount with the currency conventions of Spanish as used in Chile
				// (es-CL).
				NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("es", "CL"));
				textoMonto = nf.format(pagos.getMonto());
				viewHolderPago.tv_monto.setText(textoMonto);
			} catch (NullPointerException npe) {
				Log.d("null", String.valueOf(npe.toString()));
			}
			String colorString = "";

			// Color codes arrive without the leading '#': for example, 1A2B3C becomes #1A2B3C. An
			// empty code falls back to white.
			if (pagos.getColor().equalsIgnoreCase("")) {
				colorString = "#FFFFFF";
			} else {
				colorString = "#" + pagos.getColor();
			}
			int color = 0;
			try {
				color = Color.parseColor(colorString);
			} catch (IllegalArgumentException iae) {
				color = Color.parseColor("#FFFFFF");
			}
			viewHolderPago.ll_color_boleta.setBackgroundColor(color);

			break;
		default:
			// Not reached while getChildType returns only 0 or 1. In that case itemView would stay
			// as convertView.
			Log.d("TYPE", "OTRO");
			break;
		}

		return itemView;
	}

	/**
	 * Registers the single receiver for appointment button taps. A later call replaces it, and
	 * with null, taps only change the button images.
	 */
	public void setCustomButtonListner(customButtonListener listener) {
		this.customListner = listener;
	}

}
