/*
 * Backs a list of Cobros rows. Each row shows a number, date, description, state, an amount in
 * Chilean peso currency format and a colour strip, plus an optional video button and, for rows in
 * state Vencido or Ingresado, a pay checkbox. The checkbox listener keeps the per-position
 * checkedItems flags and the tratamientosSelec list in step, then calls AdapterCallback.getChecks
 * so the host can read the selection through getTratamientosSelec. Rows are reused through a
 * ViewHolder stored as the view tag, so every visibility, text and listener is set again on each
 * bind. The last row also shows the total that addItem builds up.
 */
package cl.ino.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.activity.WebViewActivity;
import cl.ino.mobile.model.Cobros;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TratamientosAdapter extends BaseAdapter{
        private AppCompatActivity activity;
        private List<Cobros> cobros ;
        /**
         * Per instance, set from the activity passed to the constructor.
         */
        private LayoutInflater inflater = null;
        /**
         * Sum of getMonto over items passed to addItem only; the constructor and setCobros leave
         * it unchanged, and getView prints it on the last row.
         */
        private double total =0;
        /**
         * Cobros whose checkbox is checked, in the order they were checked; the listener in
         * getView appends and removes entries.
         */
        public ArrayList<Cobros> tratamientosSelec=new ArrayList<>();
        /**
         * Holds one flag per position and is read with get(i) in getView, so every row needs an
         * entry; addItem appends one and getView appends any that are missing.
         */
        ArrayList<Boolean> checkedItems = new ArrayList<>();
        AdapterCallback adapterCallback;
        /**
         * Called after every checkbox change, once the flags and tratamientosSelec have been
         * updated, so the host sees the new selection.
         */
        public interface AdapterCallback {
            void getChecks();
        }

        /**
         * The list is kept by reference, so addItem adds to the caller's list; checkedItems starts
         * empty here and getView pads it with false flags as rows are drawn.
         */
        public TratamientosAdapter(AppCompatActivity a, ArrayList<Cobros> cobros,AdapterCallback adapterCallback) {
            activity = a;
            this.cobros=cobros;
            this.adapterCallback = adapterCallback;
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        /**
         * Swaps the list without touching checkedItems or total, so the flags stay keyed by
         * position.
         */
        public void setCobros(List<Cobros> cobros) {
            this.cobros = cobros;
        }

        /**
         * Keeps the three structures in step: the item, one unchecked flag at the same position
         * and its amount added to the total.
         */
        public void addItem(Cobros tratamiento) {
            cobros.add(tratamiento);
            checkedItems.add(false);
            total +=tratamiento.getMonto();
        }

        @Override
        public int getCount() {
            return cobros.size();
        }

        @Override
        public Object getItem(int i) {
            return cobros.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id.
            return i;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup parent) {
            View vi=convertView;
            final ViewHolder holder;
            if(convertView == null) {
                vi = inflater.inflate(R.layout.listview_item_tratamientos, null);
                holder = new ViewHolder();
                holder.tv_numero = (TextView) vi.findViewById(R.id.textViewNumPago);
                holder.tv_fecha = (TextView) vi.findViewById(R.id.textViewFechaCobro);
                holder.tv_descripcion = (TextView) vi.findViewById(R.id.textViewDescripcionCobro);
                holder.tv_estado = (TextView) vi.findViewById(R.id.textViewEstadoCobro);
                holder.tv_monto = (TextView) vi.findViewById(R.id.textViewMontoCobro);
                holder.tv_total=(TextView) vi.findViewById(R.id.textViewTotal);
                holder.ll_color_cobro=(LinearLayout) vi.findViewById(R.id.LayoutColorCobro);
                holder.rl_total=(RelativeLayout) vi.findViewById(R.id.rl_total);
                holder.check_pago=(CheckBox) vi.findViewById(R.id.check_pagar);
                holder.btn_video=(Button) vi.findViewById(R.id.btn_video);
                vi.setTag(holder);
            }else {
                holder=(ViewHolder)vi.getTag();
                // Detaches the listener from the previous bind before setChecked below; otherwise
                // restoring this position's state would fire the old listener and change the
                // previous position's flag and selection.
                holder.check_pago.setOnCheckedChangeListener(null);
            }
            // Setting all values in listview
            final Cobros cobro = cobros.get(i);
            // The cast to long drops any fractional part, so the number prints without decimals.
            String valor = String.format("%d", (long)cobro.getNumeroPago());
            holder.tv_numero.setText( valor );
            holder.tv_fecha.setText(cobro.getFecha());
            holder.tv_descripcion.setText(cobro.getDescripcion());
            holder.tv_estado.setText(cobro.getEstado());
            // Only Vencido or Ingresado rows, compared ignoring case, can be selected for payment.
            if(cobro.getEstado().equalsIgnoreCase("Vencido") ||
                    cobro.getEstado().equalsIgnoreCase("Ingresado")) {
                holder.check_pago.setVisibility(View.VISIBLE);
            }else{
                holder.check_pago.setVisibility(View.GONE);
            }
            if(cobro.getLinkVideo()!=null)
            {
                holder.btn_video.setVisibility(View.VISIBLE);

                        holder.btn_video.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent=new Intent((MainActivity) activity, WebViewActivity.class);
                                intent.putExtra("flagVideo",true);
                                intent.putExtra("url",cobro.getLinkVideo());
                                ((MainActivity)activity).getVisibleFragment().startActivity(intent);
                                ((MainActivity)activity).getVisibleFragment().setArguments(null);
                            }
                        });
            }else{
                holder.btn_video.setVisibility(View.GONE);
            }
            NumberFormat formatoPeso= NumberFormat.getCurrencyInstance(new Locale("es","CL"));
            holder.tv_monto.setText(formatoPeso.format(cobro.getMonto()));

            String colorstr;
            // An empty colour falls back to white. Otherwise a hex string such as FF0000 becomes
            // #FF0000, and any string that parseColor rejects also falls back to white.
            if(cobro.getColor().equalsIgnoreCase("")){
                colorstr="#FFFFFF";
            }
            else
            {
                colorstr = "#"+cobro.getColor();
            }
            int color;
            try{
                color= Color.parseColor(colorstr);
            }catch(IllegalArgumentException ia){
                color=Color.parseColor("#FFFFFF");
            }
            holder.ll_color_cobro.setBackgroundColor(color);

            // With four rows, only position 3 shows the total. The else branch hides it again on
            // recycled views that once held the last row.
            if(i==getCount()-1){
                holder.tv_total.setText(formatoPeso.format(total));
                holder.rl_total.setVisibility(View.VISIBLE);
            }else{
                holder.rl_total.setVisibility(View.GONE);
            }
            // Pads missing flags with false. For example, with three items from the constructor
            // and an empty checkedItems, binding position 2 adds three entries so that get(2)
            // works.
            while (checkedItems.size() <= i) {
                checkedItems.add(false);
            }
            holder.check_pago.setChecked(checkedItems.get(i));
            holder.check_pago.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Position i is captured from this bind; clearing the listener on rebind keeps
                    // a stale i from being used.
                    if (isChecked) {
                        checkedItems.remove(i);
                        checkedItems.add(i, true);
                        tratamientosSelec.add(cobros.get(i));
                        adapterCallback.getChecks();
                    } else {
                        // indexOf finds the first equal entry, so only one occurrence is removed.
                        tratamientosSelec.remove(tratamientosSelec.indexOf(cobros.get(i)));
                        checkedItems.remove(i);
                        checkedItems.add(i, false);
                        adapterCallback.getChecks();
                    }
                }
            });
            return vi;
        }
        /**
         * Returns the live list, so later checkbox changes show up in it.
         */
        public ArrayList<Cobros> getTratamientosSelec(){
            return tratamientosSelec;
        }
        /**
         * Caches the row's child views so findViewById runs only when a row is first inflated.
         */
        static class ViewHolder {
            TextView tv_numero;
            TextView tv_fecha;
            TextView tv_descripcion;
            TextView tv_estado;
            TextView tv_monto;
            TextView tv_total;
            LinearLayout ll_color_cobro;
            RelativeLayout rl_total;
            CheckBox check_pago;
            Button btn_video;
        }




}
