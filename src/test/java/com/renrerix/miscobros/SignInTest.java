package com.renrerix.miscobros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
  @Before
  public void serverUp() throws Exception {
    Host.server();
  }


  @Test
  public void emailSignInSavesTheSessionAndOpensMain() throws Exception {
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    android.view.ViewGroup content = activity.findViewById(android.R.id.content);
    LinearLayout form = (LinearLayout) ((ScrollView) content.getChildAt(0)).getChildAt(0);
    ((EditText) form.getChildAt(1)).setText(Host.EMAIL);
    ((EditText) form.getChildAt(2)).setText(Host.PASSWORD);
    ((Button) form.getChildAt(3)).performClick();
    Host.await(activity::isFinishing);
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(Host.USER_ID, new SessionStore(activity).read().getJSONObject("user").getString("id"));
  }
}
