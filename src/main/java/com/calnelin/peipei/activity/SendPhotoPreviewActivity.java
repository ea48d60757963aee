/*
 * Displays the image Uri it was started with. Tapping send finishes with RESULT_OK and that same
 * Uri as the result data. Leaving by back keeps the activity's default cancelled result, so the
 * caller can tell a send from a dismissal.
 */
package com.calnelin.peipei.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.peipei.R;
import com.calnelin.peipei.activity.base.BaseActivity;

/**
 * Shows the photo it is handed; send returns its Uri.
 */
public class SendPhotoPreviewActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.photo_preview);
        setContentView(R.layout.activity_send_photo_preview);
        ((SimpleDraweeView) findViewById(R.id.photo)).setImageURI(getIntent().getData());
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().setData(getIntent().getData()));
                finish();
            }
        });
    }
}
