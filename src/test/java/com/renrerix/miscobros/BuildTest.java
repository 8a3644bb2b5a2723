/*
 * Checks that the packaged resources and manifest are visible under Robolectric. A drawable loads
 * with a positive width, a resource id maps back to its entry name, the four activities are
 * declared, and both LoginActivity and PhoneLoginActivity answer the launcher intent.
 */
package com.renrerix.miscobros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
  @Test
  public void resourcesAndManifestReachTheHost() throws Exception {
    Drawable map = Host.context().getResources().getDrawable(R.drawable.ic_client_map, null);
    assertTrue(map.getIntrinsicWidth() > 0);
    assertEquals("ic_client_recent", Host.context().getResources().getResourceEntryName(R.drawable.ic_client_recent));
    List<String> activities = new ArrayList<>();
    // GET_ACTIVITIES is needed, or the activities array of the package info stays empty.
    for (ActivityInfo activity : Host.context().getPackageManager()
        .getPackageInfo(Host.context().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
      activities.add(activity.name);
    }
    assertTrue(activities.containsAll(List.of(LoginActivity.class.getName(), PhoneLoginActivity.class.getName(),
        MainActivity.class.getName(), ClientAddressActivity.class.getName())));

    List<String> launchers = new ArrayList<>();
    // setPackage limits the query to this app's own launcher activities.
    for (ResolveInfo launcher : Host.context().getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.context().getPackageName()), 0)) {
      launchers.add(launcher.activityInfo.name);
    }
    // containsAll passes even if more activities are listed, so only the two named ones are
    // required.
    assertTrue(launchers.containsAll(List.of(LoginActivity.class.getName(), PhoneLoginActivity.class.getName())));
  }
}
