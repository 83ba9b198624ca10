package cl.ino.mobile.adapter;

import android.content.Context;

import cl.ino.mobile.model.Pregunta;

import java.util.ArrayList;

/**
 * List of tips: each tip comes as a Pregunta (title and detail) and its row shows the title, as
 * the rows of ListPreguntasAdapter do.
 */
public class ListTipsAdapter extends ListPreguntasAdapter {

    public ListTipsAdapter(Context context, ArrayList<Pregunta> tips) {
        super(context, tips);
    }
}
