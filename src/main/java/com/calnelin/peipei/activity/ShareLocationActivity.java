/*
 * Asks the IP location request for an approximate position and lets the user send it back. The
 * send button stays disabled until a valid answer arrives, so the returned latitude, longitude and
 * address have always been set by onSuccess first. A failure puts its message in the address view
 * instead, and the button stays disabled.
 */
package com.calnelin.peipei.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calnelin.peipei.R;
import com.calnelin.peipei.activity.base.BaseActivity;
import com.calnelin.peipei.api.IpLocationRequest;
import com.calnelin.peipei.model.AMapIPLocation;

/**
 * The current place, as the IP location service finds it (the middle of its rectangle); send
 * returns latitude, longitude and address.
 */
public class ShareLocationActivity extends BaseActivity {
    private TextView addressView;
    private View sendButton;
    /**
     * These three fields are written only in onSuccess and read only by the send click.
     */
    private double latitude;
    private double longitude;
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.share_location);
        setContentView(R.layout.activity_share_location);
        addressView = (TextView) findViewById(R.id.address);
        sendButton = findViewById(R.id.send);
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("latitude", latitude)
                        .putExtra("longitude", longitude).putExtra("address", address));
                finish();
            }
        });
        new IpLocationRequest() {
            @Override
            public void onSuccess(AMapIPLocation location) {
                // Any status other than "1", or a missing rectangle, takes the same path as a
                // request failure.
                if (!"1".equals(location.status) || location.rectangle == null) {
                    onError(getString(R.string.location_failed));
                    return;
                }
                // Split on commas and semicolons, the rectangle gives one corner's longitude and
                // latitude and then the other's; for example, "116.0,39.0;117.0,40.0" gives
                // longitude 116.5 and latitude 39.5.
                String[] corners = location.rectangle.split("[,;]");
                longitude = (Double.parseDouble(corners[0]) + Double.parseDouble(corners[2])) / 2;
                latitude = (Double.parseDouble(corners[1]) + Double.parseDouble(corners[3])) / 2;
                // If province and city are equal, the name is shown once; otherwise the two are
                // joined with no separator.
                address = location.province.equals(location.city) ? location.city : location.province + location.city;
                addressView.setText(address);
                sendButton.setEnabled(true);
            }

            @Override
            public void onError(String description) {
                addressView.setText(description);
            }
        }.fetchLocation();
    }
}
