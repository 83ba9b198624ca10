/*
 * Shows the RowItem list held by ArrayAdapter, inflating the resourceId row layout and filling its
 * R.id.texto text with getTitle and its R.id.iv_icon image with getImageId. Rows are recycled
 * through a ViewHolder in the view's tag.
 */
package cl.ino.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cl.ino.mobile.R;
import cl.ino.mobile.model.RowItem;

import java.util.List;

/**
 * Menu of the clinic information screen: one row per option, with its icon and title.
 */
public class InformacionClinicaAdapter extends ArrayAdapter<RowItem> {
    private Context context;
    /**
     * The row layout given by the caller; it must contain views with the ids texto and iv_icon,
     * since getView uses them without checks.
     */
    private int resourceId;

    public InformacionClinicaAdapter(Context context, int resourceId, List<RowItem> items) {
        super(context, resourceId, items);
        this.context = context;
        this.resourceId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resourceId, null);
            holder = new ViewHolder();
            holder.texto = (TextView) convertView.findViewById(R.id.texto);
            holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Items come from ArrayAdapter's own list, so its add or clear calls show up here.
        RowItem rowItem = getItem(position);
        holder.texto.setText(rowItem.getTitle());
        holder.iv_icon.setImageResource(rowItem.getImageId());
        return convertView;
    }

    static class ViewHolder {
        TextView texto;
        ImageView iv_icon;
    }
}
