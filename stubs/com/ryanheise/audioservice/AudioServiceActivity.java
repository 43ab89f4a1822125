// Stand-in for audio_service's AudioServiceActivity (served by no reachable registry): a plain
// FlutterActivity, without the audio service's cached engine.
package com.ryanheise.audioservice;

import io.flutter.embedding.android.FlutterActivity;

public class AudioServiceActivity extends FlutterActivity {
}
