/*
 * Stores app counters and flags in one private SharedPreferences file and decides when to show a
 * rating popup. Each making or share bumps a capped counter that turns on a popup flag at certain
 * counts. isNeedEstimationPopup combines that flag with a once-a-day rule, and the two disable
 * methods reset the rule or stop it for good. A purchase state is kept as a bit mask. Every write
 * uses commit, so it is saved synchronously.
 */
package com.cyvevik.app.tomo.global;

import android.content.Context;
import android.content.SharedPreferences;

public class TomoSharedPref {

    private static final String SPNAME = "ToMoSharedPref";
    private static final String KEY_MAKING_COUNT            = "making_count";
    private static final String KEY_LAST_CHECKING_TIME      = "last_check";
    private static final String KEY_NEED_STAR_POPUP         = "popup_enable";
    private static final String KEY_PURCHASE       = "purchase_state";


    /**
     * 24 * 60 * 60 * 1000 milliseconds, the gap the daily popup rule requires.
     */
    private static final long ONE_DAY_MS = 86400000L;

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
    }

    public static void clearAll(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.clear();
        edit.commit();
    }

    public static int getPurchaseState(Context context) {

        SharedPreferences sp = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);

        int purchasedFlag = sp.getInt(KEY_PURCHASE, 0);

        return purchasedFlag;
    }

    public static void addPurchaseState(Context context, int flag) {
        SharedPreferences sp = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);

        int originState = sp.getInt(KEY_PURCHASE, 0);
        // Purchases combine by bitwise OR, so flags accumulate: stored 1 plus flag 2 gives 3, and
        // adding a flag already set changes nothing.
        originState |= flag;

        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(KEY_PURCHASE, originState);
        edit.commit();
    }

    public static void setPurchaseState(Context context, int flag) {
        SharedPreferences sp = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = sp.edit();
        // Unlike addPurchaseState, this overwrites every flag stored before.
        edit.putInt(KEY_PURCHASE, flag);
        edit.commit();
    }


    public static void increaseShareCount(Context context) {
        increaseMakingCount(context);
    }

    public static void increaseMakingCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);

        int cnt = sp.getInt(KEY_MAKING_COUNT, 0) + 1;

        // Counts above 9999 are never written; once disableEstimationPopupForever stores 10000,
        // the next value 10001 fails here and the count stays frozen.
        if(cnt <= 9999) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(KEY_MAKING_COUNT, cnt);

            // Turns the flag on at counts 3, 8, 13, 18 and so on, every fifth making after the
            // third.
            if ( cnt == 3 || ((cnt + 2) % 5) == 0) {
                edit.putBoolean(KEY_NEED_STAR_POPUP, true);
            }

            edit.commit();
        }
    }

    /**
     * True when the flag is set, or after at least 3 makings once a day has passed since the last
     * check. With no stored check time, the day rule holds at once. The count of 10000 from
     * disableEstimationPopupForever keeps the day rule off for good.
     */
    public static boolean isNeedEstimationPopup(Context context) {


        SharedPreferences sp = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);

        long lastCheckTime = sp.getLong(KEY_LAST_CHECKING_TIME, 0);
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - lastCheckTime;

        boolean needStarPopup = sp.getBoolean(KEY_NEED_STAR_POPUP, false);

        int totalCount = sp.getInt(KEY_MAKING_COUNT, 0);
        boolean ret = false;
        ret |= needStarPopup;
        // This method stores no check time; only disableEstimationPopup does, so until that is
        // called the day rule keeps returning true once the count reaches 3.
        ret |= totalCount >= 3 && totalCount < 10000 && (timeDiff >= ONE_DAY_MS);

        return ret;
    }

    public static void disableEstimationPopup(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Resetting the count to 3 keeps the day rule in force, so the popup returns a day later,
        // and the flag next turns on at count 8.
        edit.putInt(KEY_MAKING_COUNT, 3);
        edit.putLong(KEY_LAST_CHECKING_TIME, System.currentTimeMillis());
        edit.putBoolean(KEY_NEED_STAR_POPUP, false);
        edit.commit();
    }

    public static void disableEstimationPopupForever(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // 10000 is outside the day rule's range and above the 9999 cap in increaseMakingCount, so
        // neither the flag nor the day rule can bring the popup back.
        edit.putInt(KEY_MAKING_COUNT, 10000);
        edit.putBoolean(KEY_NEED_STAR_POPUP, false);
        edit.commit();
    }


}
