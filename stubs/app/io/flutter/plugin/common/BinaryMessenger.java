// Stand-in for the Flutter embedding's BinaryMessenger: channels register their handler here.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  void setMessageHandler(String channel, Object handler);
}
