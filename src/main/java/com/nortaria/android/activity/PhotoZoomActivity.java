/*
 * Shows one image from a URL in a zoomable view and lets the user share it when the caller asks
 * for that. The URL and the share flag come from intent extras; without extras nothing is loaded
 * and the share button stays visible. A progress bar covers the screen until the Picasso callback
 * reports success or error. Sharing writes the drawable currently shown to a cache file, turns it
 * into a content Uri and offers a chooser of apps that take a JPEG.
 */
package com.nortaria.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nortaria.android.R;
import com.nortaria.android.controller.image.ImageLoadController;
import com.nortaria.android.utils.BitmapUtils;
import com.nortaria.android.utils.FileUtils;
import com.nortaria.android.widget.ZoomableImageView;

import java.io.File;

public class PhotoZoomActivity extends AppCompatActivity {
    private ZoomableImageView mImgView;
    private ProgressBar mProgressBar;
    private String mUrl;
    private boolean mShare;
    /**
     * Both outcomes hide the spinner and reveal the image view, so a failed load still ends the
     * waiting state.
     */
    private com.squareup.picasso.Callback callback = new com.squareup.picasso.Callback(){
        @Override
        public void onSuccess() {
            if(PhotoZoomActivity.this != null) {
                mProgressBar.setVisibility(View.GONE);
                mImgView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError() {
            if(PhotoZoomActivity.this != null) {
                mProgressBar.setVisibility(View.GONE);
                mImgView.setVisibility(View.VISIBLE);
            }
        }
    };


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photozoom);
        mImgView = (ZoomableImageView)findViewById(R.id.image);
        mProgressBar = (ProgressBar)findViewById(R.id.progress);
        ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);


        // The "url" and "share" extras are read only when the intent carries a bundle; "share"
        // defaults to false, which hides the button.
        if(getIntent().getExtras() != null) {
            mUrl = getIntent().getStringExtra("url");
            mShare = getIntent().getBooleanExtra("share", false);
            if(!mShare){
                btnShare.setVisibility(View.GONE);
            }
            // The application context is passed to the loader, and the callback above decides when
            // the view becomes visible.
            ImageLoadController.load(getApplicationContext(), mUrl, mImgView, callback);
        }


        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses whatever drawable the view holds at tap time; when nothing has loaded yet,
                // the tap does nothing.
                Drawable d = mImgView.getDrawable();
                if(d != null){
                    // The drawable is taken as a BitmapDrawable to reach the bitmap that gets
                    // written to the file.
                    Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
                    // A fixed file name, so each share overwrites the previous file in the cache
                    // directory.
                    // Shared as a content Uri of the app's FileProvider: a file:// Uri leaving the app is refused from API 24.
                    File file = new File(getCacheDir(), "photo_share.jpg");
                    // The content Uri is built only when saveBitmapToFile returns non-null;
                    // otherwise uri stays null and that null is put as the stream extra.
                    Uri uri = BitmapUtils.saveBitmapToFile(bitmap, file) == null ? null : FileUtils.getUriFromFile(PhotoZoomActivity.this, file);
                    try
                    {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.setType("image/jpeg");
                        // The read grant lets the receiving app open the content Uri for the
                        // length of its task.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The chooser is shown with an empty title.
                        startActivity(Intent.createChooser(shareIntent, ""));
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        Toast.makeText(PhotoZoomActivity.this, "No apps for sharing", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit transition with the app's activity animations after the screen
        // starts closing.
        overridePendingTransition(R.anim.activity_incoming, R.anim.activity_outgoing);
    }

}
