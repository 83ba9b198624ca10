package cl.ino.mobile.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cl.ino.mobile.R;
import cl.ino.mobile.fragments.Fragment3dTeleortodoncia;
import cl.ino.mobile.fragments.FragmentGaleriaDientes3D;
import cl.ino.mobile.fragments.FragmentGaleriaDientesRostro;

import java.io.File;
import java.io.IOException;

/**
 * Shows a page in a WebView. The flag extra tells where its address comes from: "urlPagoWeb"
 * (flagPagoWeb), "url" (flagVideo), or the "position" in the static URL arrays of the gallery that
 * opened it (flagDientes3D, flagRostro3D, flag3dTeleortodoncia). flagBoleta shows instead the
 * pages of the PDF receipt stored at "pdfPath".
 */
public class WebViewActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links followed from the page stay in this WebView.
        webView.setWebViewClient(new WebViewClient());

        Bundle extras = getIntent().getExtras();
        int position = extras.getInt("position");
        String url = null;
        if (extras.getBoolean("flagPagoWeb")) {
            url = extras.getString("urlPagoWeb");
        } else if (extras.getBoolean("flagVideo")) {
            url = extras.getString("url");
        } else if (extras.getBoolean("flagDientes3D")) {
            url = FragmentGaleriaDientes3D.IMAGES3[position];
        } else if (extras.getBoolean("flagRostro3D")) {
            url = FragmentGaleriaDientesRostro.IMAGES[position];
        } else if (extras.getBoolean("flag3dTeleortodoncia")) {
            url = Fragment3dTeleortodoncia.IMAGES_3D[position];
        } else if (extras.getBoolean("flagBoleta")) {
            mostrarBoleta(extras.getString("pdfPath"));
            return;
        }
        webView.loadUrl(url);
    }

    /**
     * A WebView does not draw PDFs, so each page of the receipt is drawn into an image.
     */
    private void mostrarBoleta(String pdfPath) {
        webView.setVisibility(View.GONE);
        findViewById(R.id.sv_pdf).setVisibility(View.VISIBLE);
        LinearLayout paginas = (LinearLayout) findViewById(R.id.ll_paginas_pdf);
        try {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(pdfPath), ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer;
            try {
                renderer = new PdfRenderer(descriptor);
            } catch (IOException e) {
                descriptor.close();
                throw e;
            }
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page pagina = renderer.openPage(i);
                // Twice the page size in points, so the text stays readable on screen.
                Bitmap bitmap = Bitmap.createBitmap(pagina.getWidth() * 2, pagina.getHeight() * 2, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                pagina.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                pagina.close();
                ImageView imagen = new ImageView(this);
                imagen.setAdjustViewBounds(true);
                imagen.setImageBitmap(bitmap);
                paginas.addView(imagen);
            }
            renderer.close();
        } catch (IOException e) {
            Toast.makeText(this, "No fue posible abrir la boleta.", Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
