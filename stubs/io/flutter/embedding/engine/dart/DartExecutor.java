// Stand-in for the Flutter embedding's DartExecutor (io.flutter.*, served by no reachable
// registry): holds the engine's messenger, which the Dart side of tests and examples drives.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
