// Stand-in for the Flutter embedding's FlutterActivity: it makes an engine whose channels the
// Dart side (here, a test) calls, and draws nothing.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine engine;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    engine = new FlutterEngine(this);
    configureFlutterEngine(engine);
  }

  public String getDartEntrypointFunctionName() { return "main"; }

  public RenderMode getRenderMode() { return RenderMode.surface; }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {}

  /** The engine, for the Dart side's calls. */
  public FlutterEngine getFlutterEngine() { return engine; }

  @Override
  protected void onDestroy() {
    if (engine != null) cleanUpFlutterEngine(engine);
    super.onDestroy();
  }
}
