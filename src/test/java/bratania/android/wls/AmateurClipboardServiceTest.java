package bratania.android.wls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmateurClipboardServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ClipData copy(Intent intent) {
        Robolectric.buildService(AmateurClipboardService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
    }

    @Test
    public void copiesTextWithItsLabelThenSendsThePostPendingIntent() {
        PendingIntent done = PendingIntent.getBroadcast(app, 0, new Intent("test.DONE"), PendingIntent.FLAG_IMMUTABLE);
        ClipData clip = copy(new AmateurClipboardService.IntentBuilder(app).setLabel("label").setText("text")
                                     .setPostPendingIntents(done).build());
        assertEquals("label", clip.getDescription().getLabel());
        assertEquals("text", clip.getItemAt(0).getText());
        assertEquals(shadowOf(done).getSavedIntent().getAction(), shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void clipDataWinsOverText() {
        ClipData clip = copy(new AmateurClipboardService.IntentBuilder(app).setText("text")
                                     .setClipData(ClipData.newPlainText("clip", "data")).build());
        assertEquals("data", clip.getItemAt(0).getText());
    }
}
