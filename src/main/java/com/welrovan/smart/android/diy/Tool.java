/*
 * Converts dp to pixels by screen density, rounded: 10 dp at 1.5 gives 15.
 */
package com.welrovan.smart.android.diy;

import android.content.Context;

public class Tool {

    public static int dp2px(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
