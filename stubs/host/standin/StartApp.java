/*
 * The start, standing in for the Android host: it starts the stand-in server on the port of the rtl.api
 * setting (which points the app at it), then does what Android does for the app and no more. Robolectric
 * starts the manifest's launcher activity and each activity that the app starts after it, the device
 * plays each video to its end, and what each screen shows is printed. Not part of the default test run:
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.rtl.player.demo.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(Uri.parse(System.getProperty("rtl.api")).getPort());
        System.out.println("Stand-in server at " + server.base());
        Intent intent = TestSupport.launcher();
        while (intent != null) {
            Activity screen = TestSupport.launch(intent);
            List<View> views = new ArrayList<>();
            collect(screen.getWindow().getDecorView(), views);
            List<VideoView> played = new ArrayList<>();
            intent = null;
            for (long end = System.currentTimeMillis() + 8000; intent == null && System.currentTimeMillis() < end; ) {
                TestSupport.waitFor(() -> false, 200);
                for (View view : views) {
                    if (view instanceof VideoView && !played.contains(view) && shadowOf((VideoView) view).getVideoPath() != null) {
                        played.add((VideoView) view);
                        System.out.println("  (the device plays " + shadowOf((VideoView) view).getVideoPath() + " to its end)");
                        shadowOf((VideoView) view).getOnCompletionListener().onCompletion(null);
                    }
                }
                intent = TestSupport.nextStarted();
            }
            System.out.println("== " + screen.getClass().getSimpleName());
            views.clear();
            collect(screen.getWindow().getDecorView(), views);
            for (View view : views) {
                if (!view.isShown()) continue;
                if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                    System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
                else if (view instanceof ImageView && view.getContentDescription() != null)
                    System.out.println("  " + view.getClass().getSimpleName() + ": " + view.getContentDescription());
            }
        }
        server.stop();
    }

    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
    }
}
