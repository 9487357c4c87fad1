/*
 * Robolectric tests for the purchase popup that Preview opens from its remove-watermark and
 * remove-banner buttons. They check the titles and store prices, the buy request sent to the
 * store, the dialogs for an owned item and for a billing error, and how a paid result is saved.
 * Each popup is launched through Host from the intent Preview started for a result. The stored
 * purchase state is read as bits: bit 1 removes the watermark on Preview and bit 2 removes the
 * banner on every screen. The tests set that state directly and check the views it hides.
 */
package com.cyvevik.app.tomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvevik.app.host.Host;
import com.cyvevik.app.tomo.global.TomoSharedPref;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PurchasePopupTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
    }

    private Preview openPreview() {
        return Robolectric.buildActivity(Preview.class,
                new Intent(app, Preview.class).putExtra("text_src", "Hi")).setup().get();
    }

    /**
     * A click within the button guard of an earlier tap is ignored, so the main looper is moved on
     * one second first.
     */
    private PurchasePopup openPopup(Activity from, int buttonId) throws Exception {
        // Past the single-click guard of an earlier tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        from.findViewById(buttonId).performClick();
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        PurchasePopup popup = (PurchasePopup) Host.launch(started.intent);
        return popup;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean watermarkOn(Preview preview) {
        return ReflectionHelpers.<Boolean>getField(preview.mTheme, "mWatermarkEnable");
    }

    private static boolean detailsShown(PurchasePopup popup) {
        // The price is appended after " - " only once the store's item details have arrived.
        return text(popup, R.id.button_1).contains(" - ");
    }

    /** The mode's title, then, once the store's details came, its single item and the pair with prices. */
    private void assertItems(PurchasePopup popup, int mode, int single, int pair) {
        // The title shows the single item's name at once, before the prices arrive; the wait below
        // allows up to 5000 ms for them.
        assertEquals(mode, popup.getIntent().getIntExtra("mode", 0));
        assertEquals(app.getString(single), text(popup, R.id.textview_title));
        assertTrue(Host.runUntil(() -> detailsShown(popup), 5000));
        assertEquals(app.getString(single) + " - $0.99", text(popup, R.id.button_1));
        assertEquals(app.getString(pair) + " - $1.49", text(popup, R.id.button_2));
    }

    @Test
    public void showsTheItemsWithPricesAndBuyStartsTheStoreWithoutPaying() throws Exception {
        Preview preview = openPreview();
        PurchasePopup popup = openPopup(preview, R.id.button_remove_watermark);
        assertItems(popup, PurchasePopup.MODE_WATERMARK, R.string.purchase_popup_watermark,
                R.string.purchase_popup_watermark_n_advertisement);

        popup.findViewById(R.id.button_1).performClick();
        // Buying goes through an IntentSender. Sending it opens the Play Store with the item's
        // sku, but the popup stays open and the stored state stays 0 until a result comes back.
        ShadowActivity.IntentSenderRequest buy = shadowOf(popup).getLastIntentSenderRequest();
        buy.send();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("remove_watermark", store.getStringExtra("sku"));
        assertFalse(popup.isFinishing());
        assertEquals(0, TomoSharedPref.getPurchaseState(app));

        popup.findViewById(R.id.button_close).performClick();
        assertTrue(popup.isFinishing());

        PurchasePopup banner = openPopup(preview, R.id.button_remove_banner);
        assertItems(banner, PurchasePopup.MODE_ADVERTISEMENT, R.string.purchase_popup_advertisement,
                R.string.purchase_popup_advertisement_n_watermark);
        // Both the close button and the back key finish the popup.
        banner.onBackPressed();
        assertTrue(banner.isFinishing());
    }

    @Test
    public void aPaidResultStoresTheStateAndPreviewHidesWhatWasPaidFor() throws Exception {
        Preview preview = openPreview();
        // Opened by hand rather than through openPopup so that the started intent is kept for the
        // result sent back to Preview below.
        preview.findViewById(R.id.button_remove_watermark).performClick();
        ShadowActivity.IntentForResult started = shadowOf(preview).getNextStartedActivityForResult();
        PurchasePopup popup = (PurchasePopup) Host.launch(started.intent);
        assertTrue(Host.runUntil(() -> detailsShown(popup), 5000));
        // Button 2 is the pair: watermark together with the banner.
        popup.findViewById(R.id.button_2).performClick();

        // A result for the remove_watermark_ad product with purchaseState 0 stores state 3, both
        // bits, and closes the popup.
        Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA",
                "{\"productId\":\"remove_watermark_ad\",\"purchaseState\":0}");
        shadowOf(popup).callOnActivityResult(shadowOf(popup).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_OK, paid);
        assertEquals(3, TomoSharedPref.getPurchaseState(app));
        assertTrue(popup.isFinishing());

        // The result comes back cancelled and with no data, so the hidden buttons show that
        // Preview reads the paid state from storage, not from the result.
        shadowOf(preview).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, preview.findViewById(R.id.button_remove_watermark).getVisibility());
        assertFalse(watermarkOn(preview));
        assertEquals(View.GONE, preview.findViewById(R.id.button_remove_banner).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void everyScreenShowsTheBannerUnlessItWasPaidFor() throws Exception {
        // The share screen needs a mode and a file path; the file itself is never created.
        File movie = new File(app.getExternalFilesDir(null), "movie.mp4");
        Intent share = new Intent(app, MovieShare.class).putExtra("mode", 0).putExtra("file_path", movie.getPath());
        Class<?>[] screens = {Preview.class, ContentsSelection.class, MovieList.class, MovieShare.class};
        // State 3 is covered by the paid-result test. Here state 1 must leave the banner showing
        // and state 2 must hide it.
        for (int state : new int[]{0, 1, 2}) {
            TomoSharedPref.setPurchaseState(app, state);
            for (Class<?> screen : screens) {
                Intent intent = screen == MovieShare.class ? share
                        : new Intent(app, screen).putExtra("text_src", "Hi");
                Activity a = Host.launch(intent);
                boolean bannerPaid = (state & 2) != 0;
                AdView ad = a.findViewById(R.id.adView);
                assertEquals(screen.getSimpleName(), bannerPaid ? View.GONE : View.VISIBLE, ad.getVisibility());
                // A shown banner reads "Advertisement"; a paid one is empty as well as gone.
                assertEquals(bannerPaid ? "" : "Advertisement", ad.getText().toString());
                assertEquals(bannerPaid ? View.GONE : View.VISIBLE,
                        a.findViewById(R.id.button_remove_banner).getVisibility());
                // Only Preview has the watermark button and theme, so bit 1 is checked there
                // alone.
                if (a instanceof Preview) {
                    boolean markPaid = (state & 1) != 0;
                    assertEquals(markPaid ? View.GONE : View.VISIBLE,
                            a.findViewById(R.id.button_remove_watermark).getVisibility());
                    assertEquals(!markPaid, watermarkOn((Preview) a));
                }
            }
        }
    }

    @Test
    public void ownedItemAndBillingErrorShowTheirDialogs() throws Exception {
        // The item is reported as owned, while details come from the host BillingService so that
        // prices still appear.
        Host.bindBilling(app, new SplashTest.OwningBilling("remove_watermark") {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                return new com.cyvevik.app.host.BillingService(app).getSkuDetails(apiVersion, packageName, type, skus);
            }
        });
        Preview preview = openPreview();
        PurchasePopup owned = openPopup(preview, R.id.button_remove_watermark);
        assertTrue(Host.runUntil(() -> detailsShown(owned), 5000));
        // Buying an owned item shows the already-purchased dialog, and confirming it finishes the
        // popup.
        owned.findViewById(R.id.button_1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.purchase_popup_already_purchase_msg), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(owned.isFinishing());

        // OwningBilling's item details answer with an error code.
        Host.bindBilling(app, new SplashTest.OwningBilling());
        PurchasePopup failing = openPopup(preview, R.id.button_remove_banner);
        // The error dialog opens by itself once the details fail, so the wait is for a dialog
        // other than the previous one.
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 5000));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.purchase_popup_error_msg), shadowOf(error).getMessage());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(failing.isFinishing());
        // After the failure, the buy button has no listener and no purchase can start.
        assertFalse(((Button) failing.findViewById(R.id.button_1)).hasOnClickListeners());
    }
}
