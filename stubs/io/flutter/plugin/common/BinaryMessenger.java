/*
 * Stand-in for Flutter's BinaryMessenger (Flutter's engine is not served). It carries method calls
 * between a channel on the plugin's side and the Dart side, which the messenger plays; calls are
 * handed over as objects, with no encoding.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** A call from the plugin to the Dart side of the channel. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    /** Sets the handler of the calls that the Dart side makes on the channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
