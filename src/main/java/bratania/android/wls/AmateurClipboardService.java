package bratania.android.wls;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * A service for copying data to clipboard asynchronously.
 *
 * <h3>Example</h3>
 *
 * <pre>
 * final Intent intent = new AmateurClipboardService.IntentBuilder(this)
 *          .setText(myText)
 *          .build();
 * startService(intent);
 * </pre>
 *
 * <p>
 * You also need to declare the service as following:
 * </p>
 *
 * <pre>
 * &lt;uses-permission android:name="android.permission.WAKE_LOCK"/>
 * &lt;application>
 *     &lt;service android:name="bratania.android.wls.AmateurClipboardService"/>
 * &lt;/application>
 * </pre>
 *
 */
public class AmateurClipboardService extends WakeLockService {

    public static final String ACTION_COPY_TO_CLIPBOARD = AmateurClipboardService.class.getName() + ".COPY_TO_CLIPBOARD";

    @SuppressWarnings("unused")
    public static final String EXTRA_LABEL = AmateurClipboardService.class.getName() + ".LABEL";

    @SuppressWarnings("unused")
    public static final String EXTRA_TEXT = AmateurClipboardService.class.getName() + ".TEXT";

    public static final String EXTRA_CLIP_DATA = AmateurClipboardService.class.getName() + ".CLIP_DATA";

    public static final String EXTRA_URI = AmateurClipboardService.class.getName() + ".URI";

    private static final String CLASSNAME = "bratania.android.wls.AmateurClipboardService";

    /**
     * Carries one start intent from onStartCommand to the UI thread and applies it to the
     * clipboard there.
     */
    protected class ClipboardSetter implements Runnable {

        private final Intent intent;

        public ClipboardSetter(Intent intent) {
            this.intent = intent;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void run() {
            // API 11 and higher use the ClipData based clipboard; older devices fall back to the
            // text-only manager below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

                // Precedence is clip data, then URI, then text; when several extras are set, only
                // the first present one is copied and the rest are ignored.
                if (intent.hasExtra(EXTRA_CLIP_DATA)) {
                    clipboard.setPrimaryClip((ClipData) intent.getParcelableExtra(EXTRA_CLIP_DATA));
                } else if (intent.hasExtra(EXTRA_URI)) {
                    // The content resolver lets newUri look up the MIME type of a content URI; the
                    // label may be absent, in which case null is passed.
                    clipboard.setPrimaryClip(
                            android.content.ClipData.newUri(
                                    getContentResolver(),
                                    intent.getCharSequenceExtra(EXTRA_LABEL),
                                    (Uri) intent.getParcelableExtra(EXTRA_URI)));
                } else if (intent.hasExtra(EXTRA_TEXT)) {
                    clipboard.setPrimaryClip(
                            ClipData.newPlainText(
                                    intent.getCharSequenceExtra(EXTRA_LABEL),
                                    intent.getCharSequenceExtra(EXTRA_TEXT)));
                }
            } else {// --- API 10 and lower
                final android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Old clipboard holds only text: a URI is copied as its string form, clip data and
                // label are dropped, and a URI wins over text.
                if (intent.hasExtra(EXTRA_URI)) {
                    clipboard.setText(((Uri) intent.getParcelableExtra(EXTRA_URI)).toString());
                } else if (intent.hasExtra(EXTRA_TEXT)) {
                    clipboard.setText(intent.getCharSequenceExtra(EXTRA_TEXT));
                }
            }// if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)

            // Runs on every path, even when no extra matched and nothing was copied.
            sendPostPendingIntents(intent);
        }
    }// ClipboardSetter

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        // Only copy requests are handled here; any other action, including a null intent, goes to
        // the superclass so its own commands keep working.
        if (ACTION_COPY_TO_CLIPBOARD.equals(intent.getAction())) {
            // The clipboard is set through postToUiThread, not from the calling thread; the setter
            // sends the post pending intents only after the copy runs.
            postToUiThread(new ClipboardSetter(intent));
            // Not sticky: after the process is killed the copy is not redelivered, so a stale
            // clipboard write cannot happen later.
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * {@link #startService(Intent) Starting} this service.
     *
     * <p>
     * Note: with {@link #setLabel(CharSequence) label} parameter, the current implementation will only work on API 11 and
     * higher ({@link Build.VERSION_CODES#HONEYCOMB}). However, it does not cause any exception to a device installed an Android
     * version lower than that. Also, for API 10 and lower ({@link Build.VERSION_CODES#GINGERBREAD}), only plain text is
     * allowed to copy. That means, a URI is copied as its string form, and clip data is ignored.
     * </p>
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        public IntentBuilder(Context context) {
            super(context, AmateurClipboardService.class, ACTION_COPY_TO_CLIPBOARD, null);
            // Makes each built intent unique for pending intents, so two copy requests with
            // different content do not collapse into one.
            setAutoBuildUriForPendingIntent(true);
        }

        /**
         * String label. Set {@code null} to remove.
         *
         * @param label
         *            label.
         * @return this builder.
         */
        @SuppressWarnings({ "unused", "unchecked" })
        public <T extends IntentBuilder> T setLabel(CharSequence label) {
            // Null removes the extra, so calling a setter again with null undoes an earlier value.
            if (label != null)
                getIntent().putExtra(EXTRA_LABEL, label);
            else
                getIntent().removeExtra(EXTRA_LABEL);
            // Unchecked cast lets subclasses chain their own builder type; a wrong T fails with
            // ClassCastException at the call site.
            return (T) this;
        }

        /**
         * Plain text to copy. Set {@code null} to remove.
         *
         * @param text
         *            text.
         * @return this builder.
         */
        @SuppressWarnings({ "unused", "unchecked" })
        public <T extends IntentBuilder> T setText(CharSequence text) {
            if (text != null)
                getIntent().putExtra(EXTRA_TEXT, text);
            else getIntent().removeExtra(EXTRA_TEXT);
            return (T) this;
        }

        /**
         * @param clipData
         *            clip data. Set {@code null} to remove.
         * @return this builder.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @SuppressWarnings({ "unused", "unchecked" })
        public <T extends IntentBuilder> T setClipData(ClipData clipData) {
            // Clip data is written even on API 10 and lower, but there the service ignores it.
            if (clipData != null)
                getIntent().putExtra(EXTRA_CLIP_DATA, clipData);
            else getIntent().removeExtra(EXTRA_CLIP_DATA);
            return (T) this;
        }

        /**
         * @param uri
         *            {@link android.net.Uri Uri}. Set {@code null} to remove.
         * @return this builder.
         */
        @SuppressWarnings({ "unused", "unchecked" })
        public <T extends IntentBuilder> T setUri(Uri uri) {
            if (uri != null)
                getIntent().putExtra(EXTRA_URI, uri);
            else getIntent().removeExtra(EXTRA_URI);
            return (T) this;
        }
    }// IntentBuilder
}
