/*
 * Hosts the Flutter app as a plain FlutterActivity with no native overrides.
 */
package com.velberix.inputbaby_app

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
