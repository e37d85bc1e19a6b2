package start;

import static testsupport.Docks.await;
import static testsupport.Docks.wifi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.elvino.make01.config.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.dock.DockStandIn;
import stubs.ota.UpdateServerStandIn;
import stubs.radio.RadioDirectory;

/**
 * Starts the app as a user would, with Robolectric as its host: the dock, the firmware update server and the
 * radio directory stand-ins run on this machine, MainActivity is launched, and once it has found the dock its
 * screen's texts are printed and a screenshot is written to target/main-screen.png.
 * Run with: mvn test -Dtest=StartApp (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		DockStandIn dock = DockStandIn.start();
		UpdateServerStandIn updateServer = UpdateServerStandIn.start("127.0.0.1", 8080, 4096, "HBM10:HBM10_1.0.6");
		RadioDirectory radioDirectory = RadioDirectory.start("127.0.0.1", 80);
		try {
			wifi(true);
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
			ListView docks = (ListView) activity.findViewById(de.elvino.make01.R.id.deviceListView);
			await("a dock on the main screen", 30000, () -> docks.getAdapter().getCount() > 0);

			View screen = activity.getWindow().getDecorView();
			System.out.println("=== main screen: " + activity.getSupportActionBar().getTitle());
			printTexts(screen);
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File(System.getProperty("build.directory", "target"), "main-screen.png");
			try (OutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("=== screenshot: " + png.getAbsolutePath());
		} finally {
			radioDirectory.stop();
			updateServer.stop();
			dock.stop();
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
