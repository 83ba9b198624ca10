package cl.ino.mobile.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cl.ino.mobile.R;
import cl.ino.mobile.model.DaysOfWeek;

import java.util.List;

/**
 * Grid of the days offered for booking. Each cell shows the day's label on the plain background,
 * the available one or the selected one. Tapping an available day selects it and tells the
 * listener; days that are not available do not react.
 */
public class DiasAgendamiento extends RecyclerView.Adapter<DiasAgendamiento.ViewHolder> {

    private List<DaysOfWeek> dias;
    private int layout;
    private OnItemClickListener listener;

    public DiasAgendamiento(List<DaysOfWeek> dias, int layout, OnItemClickListener listener) {
        this.dias = dias;
        this.layout = layout;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(dias.get(position));
    }

    @Override
    public int getItemCount() {
        return dias.size();
    }

    public interface OnItemClickListener {
        void onItemClick(DaysOfWeek item, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View calendario;
        TextView texto;

        public ViewHolder(View itemView) {
            super(itemView);
            calendario = itemView.findViewById(R.id.calendario);
            texto = (TextView) itemView.findViewById(R.id.textoDia);
        }

        public void bind(final DaysOfWeek dia) {
            texto.setText(dia.getTexto());
            if (dia.isSeleccionado()) {
                calendario.setBackgroundResource(R.drawable.background_border_calendar_selected);
            } else if (dia.isDisponible()) {
                calendario.setBackgroundResource(R.drawable.background_border_calendar_available);
            } else {
                calendario.setBackgroundResource(R.drawable.background_border_calendar);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!dia.isDisponible()) {
                        return;
                    }
                    for (DaysOfWeek d : dias) {
                        d.setSeleccionado(false);
                    }
                    dia.setSeleccionado(true);
                    // The listener repaints every cell by availability, so the chosen one is
                    // marked after it.
                    listener.onItemClick(dia, getAdapterPosition());
                    calendario.setBackgroundResource(R.drawable.background_border_calendar_selected);
                }
            });
        }
    }
}
