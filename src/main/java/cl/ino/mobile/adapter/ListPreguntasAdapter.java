/*
 * Feeds a list with one row per Pregunta, showing getPregunta in the listview_item_pregunta row
 * and recycling rows through a ViewHolder kept in the view's tag.
 */
package cl.ino.mobile.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cl.ino.mobile.R;
import cl.ino.mobile.model.Pregunta;

import java.util.ArrayList;

/**
 * List of questions showing each one's text; the answer is shown by the screen a row opens.
 * addItem does not notify; callers refresh the list once they have added all rows.
 */
public class ListPreguntasAdapter extends BaseAdapter {
    private Context context;
    /**
     * The caller's list, not a copy: addItem appends to it, and getCount and getView read it live,
     * so items the caller adds directly also show after a refresh.
     */
    private ArrayList<Pregunta> preguntas;

    public ListPreguntasAdapter(Context context, ArrayList<Pregunta> preguntas) {
        this.context = context;
        this.preguntas = preguntas;
    }

    public void addItem(Pregunta pregunta) {
        preguntas.add(pregunta);
    }

    @Override
    public int getCount() {
        return preguntas.size();
    }

    @Override
    public Object getItem(int position) {
        return preguntas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id does not follow its Pregunta if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A view with no holder in its tag is inflated anew rather than cast.
        if (convertView == null || convertView.getTag() == null) {
            convertView = View.inflate(context, R.layout.listview_item_pregunta, null);
            holder = new ViewHolder();
            holder.pregunta = (TextView) convertView.findViewById(R.id.textoPregunta);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.pregunta.setText(preguntas.get(position).getPregunta());
        return convertView;
    }

    static class ViewHolder {
        TextView pregunta;
    }
}
