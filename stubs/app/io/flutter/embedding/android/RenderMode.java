// Stand-in for the Flutter embedding: how a Flutter view would draw. Nothing draws here.
package io.flutter.embedding.android;

public enum RenderMode { surface, texture, image }
