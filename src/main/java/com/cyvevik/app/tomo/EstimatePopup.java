/*
 * Shows a popup asking the user to rate the app. The later button, the close button and the back
 * key all call TomoSharedPref.disableEstimationPopup, while the rate button calls
 * disableEstimationPopupForever and then opens the app's store listing. Every path ends by
 * finishing the activity.
 */
package com.cyvevik.app.tomo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cyvevik.app.customui.OnSingleClickListener;
import com.cyvevik.app.tomo.global.TomoSharedPref;

public class EstimatePopup extends Activity {

    //<editor-fold defaultstate="collapsed" desc="Fields">

    View.OnClickListener mLateBtnClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            TomoSharedPref.disableEstimationPopup(EstimatePopup.this);
            finish();
        }
    };

    View.OnClickListener mEstimateBtnClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            TomoSharedPref.disableEstimationPopupForever(EstimatePopup.this);

            // Opens the store listing for this package through the market scheme; if no app can
            // handle it the exception is only logged and the popup still closes.
            Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
            marketLaunch.setData(Uri.parse("market://details?id=" + "com.cyvevik.app.tomo"));
            marketLaunch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                startActivity(marketLaunch);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

            finish();
        }
    };

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Activity Override">

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Plays the zoom animation as the popup opens.
        overridePendingTransition(R.anim.anim_zoom_in_enter, R.anim.anim_zoom_out_exit);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_popup);

        TextView message = findViewById(R.id.textview_title);
        Button lateBtn = findViewById(R.id.button_1);
        Button estBtn = findViewById(R.id.button_2);

        // The close button shares the later listener, so closing counts as choosing later.
        findViewById(R.id.button_close).setOnClickListener(mLateBtnClickListener);
        message.setText(R.string.estimate_popup_message);
        lateBtn.setText(R.string.estimate_popup_late);
        estBtn.setText(R.string.estimate_popup_estimate);
        lateBtn.setOnClickListener(mLateBtnClickListener);
        estBtn.setOnClickListener(mEstimateBtnClickListener);
    }

    @Override
    public void onBackPressed() {
        // Back also counts as later, so every way out of the popup records a choice.
        TomoSharedPref.disableEstimationPopup(this);
        super.onBackPressed();
    }

    //</editor-fold>
}
