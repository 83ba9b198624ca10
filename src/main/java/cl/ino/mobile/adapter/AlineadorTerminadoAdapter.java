/*
 * Binds a list of Alineador records to list view rows, one row per record in list order. getView
 * reuses a recycled row when it carries a ViewHolder tag. Otherwise it inflates the row layout and
 * caches its five child views in a new ViewHolder. It then fills the date, letter, sequence id and
 * two status icons from the record. The constructor keeps the caller's list itself, so the count
 * and the rows follow that list's contents.
 */
package cl.ino.mobile.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cl.ino.mobile.R;
import cl.ino.mobile.model.Alineador;

import java.util.ArrayList;

public class AlineadorTerminadoAdapter extends BaseAdapter{

   private ArrayList<Alineador> alineadores = new ArrayList<>();
   private Context context;


    public AlineadorTerminadoAdapter(Context context, ArrayList<Alineador> alineadoresList)
    {
        this.context = context;
        alineadores = alineadoresList;

    }
    @Override
    public int getCount() {
        return alineadores.size();
    }

    @Override
    public Object getItem(int position) {
        return alineadores.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just the position; no stable id is taken from the record.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A recycled view without a tag is treated like no view at all and is inflated afresh.
        if (convertView != null && convertView.getTag() != null)
        {
            vh = (ViewHolder) convertView.getTag();
        }
        else
        {
            convertView = View.inflate(context, R.layout.listview_item_alineadores_terminados, null);
            vh = new ViewHolder();
            vh.fechaInstalacion = (TextView)convertView.findViewById(R.id.fechaAlineador);
            vh.idAlineador = (TextView)convertView.findViewById(R.id.numeroAlineador);
            vh.superior= (ImageView)convertView.findViewById(R.id.alineadorSuperior);
            vh.inferior= (ImageView)convertView.findViewById(R.id.alineadorInferior);
            vh.letraAlineador= (TextView)convertView.findViewById(R.id.letraAlineador);
            convertView.setTag(vh);
        }
        Alineador a = alineadores.get(position);
        vh.fechaInstalacion.setText(a.getFechaInstalacion());
        vh.letraAlineador.setText(a.getLetra());
        // Each icon is set in both branches, so a recycled row never keeps the previous record's
        // icon: true shows the success drawable, false the cancel drawable.
        if(a.getInf() == true) {
            vh.inferior.setImageResource(R.drawable.ic_exito_verde);
        } else {
            vh.inferior.setImageResource(R.drawable.cancelarmodal);
        }
        if(a.getSup() == true ) {
            vh.superior.setImageResource(R.drawable.ic_exito_verde);
        } else {
            vh.superior.setImageResource(R.drawable.cancelarmodal);
        }

        vh.idAlineador.setText(String.valueOf(a.getIdSecuenciaM3d()));

        return convertView;
    }

    static class ViewHolder
    {

        TextView fechaInstalacion;
        TextView idAlineador;
        TextView letraAlineador;
        ImageView superior;
        ImageView inferior;

    }
}
