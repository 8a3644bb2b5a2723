// Stand-in for the phone's launcher, under Robolectric: it starts the stand-in server, opens each
// launcher activity of the app as a launcher would and prints what it shows. Run it with
// mvn -B -q test -Dtest=PhoneLauncher (its name keeps it out of the suite).
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.flutter.embedding.android.FlutterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneLauncher {
  @Test
  public void openEachLauncherActivity() throws Exception {
    StandInServer.start();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0)) {
      Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
      Activity activity = Robolectric.buildActivity(type, new Intent(launch).setClassName(
          entry.activityInfo.packageName, entry.activityInfo.name)).setup().get();
      System.out.println("== " + entry.loadLabel(activity.getPackageManager()) + ": " + entry.activityInfo.name);
      if (activity instanceof FlutterActivity) {
        FlutterActivity page = (FlutterActivity) activity;
        System.out.println("Flutter page, Dart entrypoint " + page.getDartEntrypointFunctionName()
            + ", channels " + page.getFlutterEngine().getDartExecutor().channels());
      } else {
        print(activity.findViewById(android.R.id.content));
      }
    }
  }

  /** The texts of the views, in order; an empty field shows its hint. */
  private static void print(View view) {
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      if (text.length() > 0) System.out.println(text.getText());
      else if (text.getHint() != null) System.out.println("[" + text.getHint() + "]");
    }
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) print(((ViewGroup) view).getChildAt(index));
    }
  }
}
