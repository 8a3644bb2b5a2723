// Stand-in for the Flutter embedding's DartExecutor: keeps each channel's handler and lets the
// Dart side call a method channel or listen to an event channel.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, Object> handlers = new HashMap<>();

  public BinaryMessenger getBinaryMessenger() { return this; }

  @Override
  public void setMessageHandler(String channel, Object handler) {
    if (handler == null) handlers.remove(channel);
    else handlers.put(channel, handler);
  }

  /** The channels that have a handler, which the Dart side can call. */
  public Set<String> channels() { return handlers.keySet(); }

  /** The Dart side calls method on a method channel; no handler answers notImplemented. */
  public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
    Object handler = handlers.get(channel);
    if (handler instanceof MethodChannel.MethodCallHandler) {
      ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
    } else {
      result.notImplemented();
    }
  }

  /** The Dart side listens to an event channel. */
  public void listen(String channel, Object arguments, EventChannel.EventSink events) {
    Object handler = handlers.get(channel);
    if (handler instanceof EventChannel.StreamHandler) {
      ((EventChannel.StreamHandler) handler).onListen(arguments, events);
    } else {
      events.error("no_handler", channel, null);
    }
  }

  /** The Dart side stops listening to an event channel. */
  public void cancel(String channel, Object arguments) {
    Object handler = handlers.get(channel);
    if (handler instanceof EventChannel.StreamHandler) {
      ((EventChannel.StreamHandler) handler).onCancel(arguments);
    }
  }
}
