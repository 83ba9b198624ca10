/*
 * Shows payment receipts (Pagos) as list rows, each with number, issue date, payment method,
 * amount formatted as Chilean currency and a colour strip, plus a total under the last row.
 * addItem appends a payment and adds its amount to total when its state is ACT; getView reads that
 * total only when binding the final position. A row whose payment carries Base64 PDF text gets a
 * button. The button decodes the PDF into a file under the app's external downloads folder and
 * opens it through a FileProvider URI in a PDF viewer.
 */
package cl.ino.mobile.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import cl.ino.mobile.R;
import cl.ino.mobile.model.Pagos;

import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BoletasAdapter extends BaseAdapter{

    private List<Pagos> pagos;
    private LayoutInflater inflater=null;
    private AppCompatActivity activity;
    /**
     * Sum of amounts added through addItem with state ACT; payments already in the constructor's
     * list are not counted.
     */
    private double total =0;


    public BoletasAdapter(AppCompatActivity activity, ArrayList<Pagos> pagos)
    {
        this.activity = activity;
        this.pagos = pagos;
        inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    }
    public void addItem(Pagos pago){
        pagos.add(pago);

        // The comparison ignores case, so "act" also counts; payments in any other state are
        // listed but left out of the total.
        if (pago.getEstado().equalsIgnoreCase("ACT"))
            total += pago.getMonto();
    }

    @Override
    public int getCount() {
        return pagos.size();
    }

    @Override
    public Object getItem(int i) {
        return pagos.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup viewGroup) {
        final ViewHolder vh;
        // Rows are inflated only when no recycled view is given; a recycled view is expected to
        // carry the ViewHolder tag set in this branch.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.listview_item_boletas,null);
            vh = new ViewHolder();
            vh.tv_numero = (TextView)convertView.findViewById(R.id.textViewNumBoleta);
            vh.tv_fecha = (TextView)convertView.findViewById(R.id.textViewFechaBoleta);
            vh.tv_forma_pago = (TextView)convertView.findViewById(R.id.textViewFormaPago);
            vh.tv_monto = (TextView)convertView.findViewById(R.id.textViewMontoBoleta);
            vh.tv_total = (TextView) convertView.findViewById(R.id.textViewTotal);
            vh.ll_color_boleta = (LinearLayout)convertView.findViewById(R.id.LayoutColorBoleta);
            vh.rl_total = (RelativeLayout) convertView.findViewById(R.id.rl_total);
            vh.btn_boleta = (Button) convertView.findViewById(R.id.btn_boleta);

            convertView.setTag(vh);
        }
        else
        {
            vh = (ViewHolder)convertView.getTag();
        }

        final Pagos pago = pagos.get(pos);



        vh.tv_numero.setText(pago.getNumeroBoleta());
        vh.tv_fecha.setText(pago.getFechaEmision());
        vh.tv_forma_pago.setText(pago.getFormaPago());
        // The es-CL locale makes the formatter print amounts as Chilean pesos.
        NumberFormat formatter = NumberFormat.getCurrencyInstance(new Locale("es", "CL"));
        vh.tv_monto.setText(formatter.format(pago.getMonto()));
        String color = pago.getColor();

        // The button is shown only when the Base64 text is longer than one character. Hiding it
        // otherwise stops a recycled row from keeping a stale button.
        if(pago.getPdfBase64().length()>1){
            vh.btn_boleta.setVisibility(View.VISIBLE);
            vh.btn_boleta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Write the decoded PDF to the app's downloads folder and open it in a viewer
                        if (pago.getPdfBase64() != null) {
                            // The file name comes from the receipt number, and append is false, so
                            // opening the same receipt again overwrites the same file.
                            File dwnPdf = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/Boleta" + pago.getNumeroBoleta() +".pdf");
                            byte[] pdfAsBytes = Base64.decode(pago.getPdfBase64(), Base64.DEFAULT);
                            FileOutputStream os = new FileOutputStream(dwnPdf, false);
                            try {
                                os.write(pdfAsBytes);
                                os.flush();
                            } finally {
                                os.close();
                            }

                            // The authority is the package name plus ".fileprovider"; if no
                            // provider is declared under it, getUriForFile throws and the outer
                            // catch shows the generic toast.
                            Uri pdfPath = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", dwnPdf);
                            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                            pdfIntent.setDataAndType(pdfPath, "application/pdf");
                            // The read-permission flag lets the viewer app open the content URI.
                            pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // A missing PDF viewer only shows a toast. Any other failure while
                            // writing or opening shows a generic toast from the outer catch.
                            try{
                                activity.startActivity(pdfIntent);
                            }catch(ActivityNotFoundException e){
                                Toast.makeText(activity, "Para visualizar su boleta, debe tener un instalado algun visualizador de documentos pdf", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(activity, "No fue posible abrir la boleta.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        else{
            vh.btn_boleta.setVisibility(View.GONE);
        }
        // An empty colour means white; otherwise the stored value is read as hex digits without
        // '#', e.g. "FF8800" becomes "#FF8800". Any value parseColor rejects also falls back to
        // white.
        if (color.equalsIgnoreCase(""))
            color = "#FFFFFF";
        else
            color = "#" + pago.getColor();

        int c;
        try
        {
            c = Color.parseColor(color);
        }
        catch(IllegalArgumentException ex)
        {
            c = Color.parseColor("#FFFFFF");
        }
        vh.ll_color_boleta.setBackgroundColor( c );

        // Only the last row shows the total: with 4 payments, position 3 shows it and positions 0
        // to 2 hide the block, which also resets recycled rows.
        if (pos == getCount() - 1) {
            vh.tv_total.setText(formatter.format(total));
            vh.rl_total.setVisibility(View.VISIBLE);
        }
        else
            vh.rl_total.setVisibility(View.GONE);

        return convertView;
    }

    static class ViewHolder{
        TextView tv_numero;
        TextView tv_fecha;
        TextView tv_forma_pago;
        TextView tv_monto;
        TextView tv_total;
        LinearLayout ll_color_boleta;
        RelativeLayout rl_total;
        Button btn_boleta;
    }


}
