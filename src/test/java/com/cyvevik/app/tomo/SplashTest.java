package com.cyvevik.app.tomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.cyvevik.app.host.Host;
import com.cyvevik.app.tomo.global.TomoSharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
    }

    /**
     * Builds the launcher activity as the system would, then runs the looper until it has started
     * something, for at most 5000 ms. peek leaves the started intent in place for the test to
     * take.
     */
    private Activity startAndWait() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Host.launch(launcher);
        assertTrue(Host.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 5000));
        return splash;
    }

    @Test
    public void launcherStoresTheUnpaidAnswerThenOpensTextInput() throws Exception {
        // A nonzero value is stored first, so the test can see the splash overwrite it with 0, the
        // answer from the default unpaid billing.
        TomoSharedPref.setPurchaseState(app, 3);
        long started = System.currentTimeMillis();
        Activity splash = startAndWait();

        assertTrue(splash instanceof Splash);
        // The timer starts before the launch, so this checks that the splash holds for at least
        // 900 ms before moving on.
        assertTrue(System.currentTimeMillis() - started >= 900);
        assertEquals(0, TomoSharedPref.getPurchaseState(app));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TextInput.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void ownedItemsBecomePurchaseFlags() throws Exception {
        // The new binder must be in place before startAndWait, since the splash binds when it
        // starts.
        Host.bindBilling(app, new OwningBilling("remove_ad"));
        startAndWait();
        assertEquals(2, TomoSharedPref.getPurchaseState(app));

        // A second launch in the same test reads this new answer: two owned items are expected to
        // give 3, where one item gave 2.
        Host.bindBilling(app, new OwningBilling("remove_watermark", "REMOVE_AD"));
        startAndWait();
        assertEquals(3, TomoSharedPref.getPurchaseState(app));
    }

    /** The store answering that these items are owned. */
    static class OwningBilling extends IInAppBillingService.Stub {
        private final String[] owned;

        OwningBilling(String... owned) {
            this.owned = owned;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            // Only the item list is filled; there are no data or signature lists, unlike Host's
            // BillingService.
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList(owned)));
            return result;
        }

        /**
         * This answers detail queries with code 6 and no DETAILS_LIST, and getBuyIntent answers
         * with code 7. Only getPurchases gives a usable answer here.
         */
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 6);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 7);
            return result;
        }
    }
}
