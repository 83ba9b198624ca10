/*
 * Renders appointment records (Citas) as list rows and reports taps on row buttons to the host
 * through two listener interfaces. getView fills the texts, derives the weekday name from the
 * dd/MM/yyyy date, maps the state code to a label and colours the state strip from a hex value. It
 * also decides which action buttons and rating views are visible. Taps on the rating icon go to
 * customButtonListener with the position; taps on cancel, confirm or check-in go to
 * customButtonListenerStr with an "ANULAR", "CONFIRMAR" or "INGRESAR" tag. Either listener may be
 * unset: a rating tap then does nothing, and an action tap only changes the button image.
 */
package cl.ino.mobile.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cl.ino.mobile.R;
import cl.ino.mobile.model.Citas;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CitasAdapter extends BaseAdapter {

    private List<Citas> citas;
    private LayoutInflater inflater = null;
    private AppCompatActivity activity;
    private SharedPreferences preferences;
    CitasAdapter.customButtonListener customListner;
    CitasAdapter.customButtonListenerStr customListnerStr;


    public CitasAdapter(AppCompatActivity activity, ArrayList<Citas> citas) {
        this.activity = activity;
        this.citas = citas;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preferences = this.activity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);

    }

    /**
     * Appends to the list passed to the constructor; as with any BaseAdapter, the list view
     * refreshes only after notifyDataSetChanged.
     */
    public void addItem(Citas cita) {
        citas.add(cita);
    }

    @Override
    public int getCount() {
        return citas.size();
    }

    @Override
    public Object getItem(int i) {
        return citas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_item_mis_citas, null);
            holder = new ViewHolder();
            holder.tv_dia = (TextView) convertView.findViewById(R.id.textViewDiaCita);
            holder.tv_fecha = (TextView) convertView.findViewById(R.id.textViewFechaCita);
            holder.tv_hora = (TextView) convertView.findViewById(R.id.textViewHoraCita);
            holder.tv_estado = (TextView) convertView.findViewById(R.id.textViewEstadoCita);
            holder.tv_descripcion = (TextView) convertView.findViewById(R.id.textViewDescripcionCita);
            holder.tv_unidad = (TextView) convertView.findViewById(R.id.textViewUnidadCita);
            holder.tv_dr = (TextView) convertView.findViewById(R.id.textViewDraCita);
            holder.tv_nota = (TextView) convertView.findViewById(R.id.textViewNotaCita);
            holder.iv_calificar = (ImageView) convertView.findViewById(R.id.ImageViewCalificarCita);
            holder.iv_calificada = (ImageView) convertView.findViewById(R.id.ImageViewCitaCalificada);
            holder.ll_estado = (LinearLayout) convertView.findViewById(R.id.LinearLayoutEstadoCita);
            holder.rl_nota = (RelativeLayout) convertView.findViewById(R.id.LayoutNota);
            holder.btn_anular = (ImageButton) convertView.findViewById(R.id.cancelarCita);
            holder.btn_confirmar = (ImageButton) convertView.findViewById(R.id.confirmarCita);
            holder.btn_ingresar = (ImageButton) convertView.findViewById(R.id.registrarIngreso);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Citas c = citas.get(position);
        holder.tv_fecha.setText(c.getFechaCita());
        Calendar cal = Calendar.getInstance();
        // Date comes as dd/MM/yyyy; reorder to MM/dd/yyyy for Date parsing
        String[] parts = c.getFechaCita().split("/");
        // Date(String) reads the first field as the month, so parts {d, m, y} become "m/d/y". A
        // date with fewer than two slashes throws ArrayIndexOutOfBoundsException.
        String auxDate = parts[1] + "/" + parts[0] + "/" + parts[2];
        cal.setTime(new Date(auxDate));
        String dayOfWeekText = "";
        // Calendar numbers the days from 1 for Sunday to 7 for Saturday, so a Wednesday gives 4
        // and the text "Miércoles".
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case 1:
                dayOfWeekText = "Domingo";
                break;
            case 2:
                dayOfWeekText = "Lunes";
                break;
            case 3:
                dayOfWeekText = "Martes";
                break;
            case 4:
                dayOfWeekText = "Miércoles";
                break;
            case 5:
                dayOfWeekText = "Jueves";
                break;
            case 6:
                dayOfWeekText = "Viernes";
                break;
            case 7:
                dayOfWeekText = "Sábado";
                break;
        }
        holder.tv_dia.setText(dayOfWeekText);
        holder.tv_hora.setText(c.getHoraCita());
        holder.tv_descripcion.setText(c.getDescripcion());
        holder.tv_unidad.setText(c.getUnidad());
        holder.tv_dr.setText(c.getDoctor());
        holder.tv_nota.setText(c.getNotaPromedio());
        String estadoCita = "";
        String confirmada = c.getConfirmada();

        // All three action buttons start hidden on every bind, so a recycled row from a reserved
        // appointment does not keep them; only the RSV branch turns them back on.
        holder.btn_anular.setVisibility(View.GONE);
        holder.btn_ingresar.setVisibility(View.GONE);
        holder.btn_confirmar.setVisibility(View.GONE);
        // State codes are compared ignoring case; any code other than INJ, SUS, TRM or RSV is
        // shown as "En proceso".
        if (c.getEstado().equalsIgnoreCase("INJ"))
            estadoCita = "Injustificada";
        else if (c.getEstado().equalsIgnoreCase("SUS"))
            estadoCita = "Suspendida";
        else if (c.getEstado().equalsIgnoreCase("TRM"))
            estadoCita = "Terminada";
        else if (c.getEstado().equalsIgnoreCase("RSV")) {
            holder.btn_anular.setVisibility(View.VISIBLE);
            holder.btn_ingresar.setVisibility(View.VISIBLE);
            // Cancel and check-in appear for every reserved appointment; confirm appears only when
            // the confirmada value is "NO".
            if (c.getConfirmada().equalsIgnoreCase("NO"))
                holder.btn_confirmar.setVisibility(View.VISIBLE);
            estadoCita = "Reservada";
        }
        else
            estadoCita = "En proceso";

        String color = c.getColor();
        // An empty colour falls back to white; otherwise the value gets a '#' prefix, e.g.
        // "00AA00" becomes "#00AA00". A value parseColor rejects is also shown as white.
        if (color.equalsIgnoreCase(""))
            color = "#FFFFFF";
        else
            color = "#" + c.getColor();

        int intC;
        try
        {
            intC = Color.parseColor(color);
        }
        catch(IllegalArgumentException ex)
        {
            intC = Color.parseColor("#FFFFFF");
        }
        holder.ll_estado.setBackgroundColor( intC );


        // The listener is read at click time, so one set after the rows are bound still receives
        // taps; the position is the one captured when this row was bound.
        holder.iv_calificar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customListner != null) {
                    customListner.onButtonClickListner(position, v);

                }
            }
        });

        Log.d("NOTA", c.getNotaPromedio());

        // rl_nota is made visible first because the last branch below hides it and rows are
        // recycled.
        holder.rl_nota.setVisibility(View.VISIBLE);
        // Three cases: a non-empty average shows the score and the rated icon; an empty average on
        // a TRM appointment offers the rate icon; otherwise the whole rating area is INVISIBLE and
        // keeps its space in the layout.
        if(!c.getNotaPromedio().equalsIgnoreCase("")){
            holder.iv_calificar.setVisibility(View.GONE);
            holder.tv_nota.setVisibility(View.VISIBLE);
            holder.iv_calificada.setVisibility(View.VISIBLE);
        }
        else if (c.getNotaPromedio().equalsIgnoreCase("") && c.getEstado().equalsIgnoreCase("TRM")){
            holder.iv_calificar.setVisibility(View.VISIBLE);
            holder.tv_nota.setVisibility(View.GONE);
            holder.iv_calificada.setVisibility(View.GONE);
        }

        else{
            holder.iv_calificar.setVisibility(View.INVISIBLE);
            holder.tv_nota.setVisibility(View.INVISIBLE);
            holder.rl_nota.setVisibility(View.INVISIBLE);
            holder.iv_calificada.setVisibility(View.INVISIBLE);
        }

        holder.tv_estado.setText(estadoCita);

        final ViewHolder holderFinal = holder;
        holder.btn_anular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pressed image is set on this row's button before the listener is called, so
                // it changes whether or not a listener is set.
                holderFinal.btn_anular.setImageResource(R.drawable.cancelarcitapressed);
                if (customListnerStr != null) {
                    customListnerStr.onButtonClickListner("ANULAR", v, position);

                }
            }
        });

        holder.btn_confirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holderFinal.btn_confirmar.setImageResource(R.drawable.confirmarcitapressed);
                if (customListnerStr != null) {
                    customListnerStr.onButtonClickListner("CONFIRMAR", v, position);

                }
            }
        });

        holder.btn_ingresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holderFinal.btn_ingresar.setImageResource(R.drawable.ingresopressed);
                if (customListnerStr != null) {
                    customListnerStr.onButtonClickListner("INGRESAR", v, position);

                }
            }
        });



        return convertView;
    }

    public void setCustomButtonListner(CitasAdapter.customButtonListener listener) {

        this.customListner = listener;
    }

    public interface customButtonListener {
        public void onButtonClickListner(int position, View v);
    }

    public void setCustomButtonListenerStr(CitasAdapter.customButtonListenerStr listener) {

        this.customListnerStr = listener;
    }

    /**
     * opt receives the "ANULAR", "CONFIRMAR" or "INGRESAR" tag of the tapped button, along with
     * that row's position.
     */
    public interface customButtonListenerStr {
        public void onButtonClickListner(String opt, View v, int position);
    }

    static class ViewHolder {
        TextView tv_dia;
        TextView tv_fecha;
        TextView tv_hora;
        TextView tv_estado;
        TextView tv_descripcion;
        TextView tv_unidad;
        TextView tv_dr;
        TextView tv_nota;
        ImageView iv_calificar;
        ImageView iv_calificada;
        LinearLayout ll_estado;
        RelativeLayout rl_nota;
        ImageButton btn_ingresar;
        ImageButton btn_anular;
        ImageButton btn_confirmar;
    }
}
