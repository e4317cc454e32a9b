// Stand-in for the DiscreteSlider library's DisplayUtility, which no registry serves here.
package com.etiennelawlor.discreteslider.library.utilities;

import android.content.Context;

public class DisplayUtility {

    /** dp to px by the display's density. */
    public static int dp2px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
