/*
 * Feeds a list with one row per video URL; each row has only a numbered title and a click listener
 * that opens the URL with ACTION_VIEW. Rows are recycled through a ViewHolder in the view's tag.
 * The listener is set again on each bind, so a recycled row opens the video of its current
 * position.
 */
package cl.ino.mobile.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cl.ino.mobile.R;

import java.util.ArrayList;

/**
 * List of the teleorthodontics videos, given by their URLs. Tapping a row opens its video in the
 * YouTube app, or in any app that opens the URL when YouTube is missing.
 */
public class VideosTOAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> videos;

    public VideosTOAdapter(Context context, ArrayList<String> videos) {
        this.context = context;
        this.videos = videos;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = View.inflate(context, R.layout.listview_item_video_to, null);
            holder = new ViewHolder();
            holder.titulo = (TextView) convertView.findViewById(R.id.tituloVideoTO);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The title is numbered from 1 by position, so the first URL reads Video 1; the URL itself
        // is not shown.
        holder.titulo.setText("Video " + (position + 1));

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                    // Limiting the intent to the YouTube package makes startActivity throw
                    // ActivityNotFoundException when that app is missing, which sends control to
                    // the catch.
                    videoIntent.setPackage("com.google.android.youtube");
                    videoIntent.setData(Uri.parse(videos.get(position)));
                    context.startActivity(videoIntent);
                } catch (ActivityNotFoundException e) {
                    // The same intent without a package, so the system picks any app that handles
                    // the URL.
                    Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                    videoIntent.setData(Uri.parse(videos.get(position)));
                    context.startActivity(videoIntent);
                }
            }
        });
        return convertView;
    }

    static class ViewHolder {
        TextView titulo;
    }
}
