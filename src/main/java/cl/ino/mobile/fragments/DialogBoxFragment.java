/*
 * Shows a news dialog with an image loaded by Picasso from the "image" argument, a close button,
 * and a "see more" button that opens the "url" argument through ACTION_VIEW. newInstance puts both
 * strings in the arguments bundle, onCreate copies them into fields, and onCreateView reads those
 * fields, so the image shows only when the fragment is created with arguments. Without a non-empty
 * image the dialog dismisses itself.
 */
package cl.ino.mobile.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import cl.ino.mobile.R;

import com.squareup.picasso.Picasso;

public class DialogBoxFragment extends DialogFragment {

    private String urlNoticia;
    private String imageNoticia;
    private Button btnCerrar;
    private Button btnVerMas;
    private ImageView ivBackground;

    /**
     * Either value may be null; onCreateView then dismisses the dialog or ignores the button.
     */
    public static DialogBoxFragment newInstance(String image,String url) {
        DialogBoxFragment fragment = new DialogBoxFragment();
        Bundle args = new Bundle();
            args.putString("image",image);
            args.putString("url",url);
        fragment.setArguments(args);
        return (fragment);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, getArguments() returns null; the exception is swallowed and both
        // fields stay null, which onCreateView treats as having no image.
        try {
            urlNoticia = getArguments().getString("url");
            imageNoticia = getArguments().getString("image");
        } catch (NullPointerException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View frag_view=
                inflater.inflate(R.layout.fragment_noticias_dialogfragment,
                        container, false);

        getDialog().setTitle("INO");
        btnCerrar = (Button) frag_view.findViewById(R.id.btnCerrarNoticias);
        btnVerMas = (Button) frag_view.findViewById(R.id.btnVerMas);
        ivBackground = (ImageView) frag_view.findViewById(R.id.ivImageBackground);

        // With no image the dialog is dismissed at once, though the inflated view is still
        // returned.
        if(imageNoticia!=null && !imageNoticia.isEmpty() && imageNoticia.length()!=0) {
            Picasso.with(getContext())
                    .load(Uri.parse(imageNoticia))
                    .into(ivBackground);
        }else{
            this.dismiss();
        }

        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        btnVerMas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null or empty url makes the button do nothing; otherwise the url goes to any
                // app that handles ACTION_VIEW, and if none exists a short toast is shown instead.
                if (urlNoticia!= null && !urlNoticia.isEmpty() && urlNoticia.length()!=0) {
                    try {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(urlNoticia));
                        startActivity(myIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getParentFragment().getContext(), "No hay ninguna aplicaci\u00f3n para abrir esta web", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        return frag_view;
    }


}
