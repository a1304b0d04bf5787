/*
 * Shows a short-duration toast of a string resource in the given context.
 */
package bratania.android.wls;

import android.content.Context;
import android.widget.Toast;

public class ToastsService {
    public static void toastShort(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
