/*
 * Launches SettingActivity as the launcher would, draws its decor view into an ARGB bitmap and
 * writes it to target/screen.png. It then prints whether the power image is on (bvcs) or off
 * (gttg), the text and state of both check boxes, and the action of each activity intent the
 * launch queued, such as the device admin prompt.
 */
package us.CysaVik.ClapToLock;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the app's start. Launches SettingActivity as the launcher would, writes the drawn
 * screen to target/screen.png and prints what it shows. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws IOException {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // setup has already laid out the window, so the decor view has a non-zero size here.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        int image = shadowOf(((ImageView) activity.findViewById(R.id.ffae)).getDrawable()).getCreatedFromResId();
        // Any drawable other than the two known ones prints "?".
        System.out.println("Power button: " + (image == R.drawable.bvcs ? "on" : image == R.drawable.gttg ? "off" : "?"));
        for (int id : new int[] {R.id.bca, R.id.vscs}) {
            CheckBox box = activity.findViewById(id);
            System.out.println("Check box \"" + box.getText() + "\": " + (box.isChecked() ? "checked" : "unchecked"));
        }
        // Drains the queue of started activities, one intent per line.
        for (Intent asked; (asked = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("Asked Android for: " + asked.getAction());
        }
        System.out.println("Screen written to target/screen.png");
    }
}
