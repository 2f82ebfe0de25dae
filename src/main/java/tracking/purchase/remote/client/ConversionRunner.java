/*
 * Wraps the report sender so that register posts its four arguments to "/register" under fixed
 * field names.
 */
package tracking.purchase.remote.client;

import android.content.Context;

/** Registration report: posts the install's id, SDK level and product id to the backend's "/register". */
public class ConversionRunner {
    /**
     * Paired with the values passed to post by position, so the argument order in register must
     * follow this array.
     */
    private static final String[] FIELDS = {"app", "uniqueId", "sdk", "productId"};

    private final analytics.tracking.purchase.report.ConversionRunner sender;

    public ConversionRunner(Context context) {
        sender = new analytics.tracking.purchase.report.ConversionRunner(context);
    }

    public void register(String app, String uniqueId, String sdk, String productId) {
        sender.post("/register", FIELDS, app, uniqueId, sdk, productId);
    }
}
