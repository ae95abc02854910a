package com.mivorio.dev128364.app130670;

import android.app.Application;

/**
 * Stand-in for the AirBop push-notification SDK's application class (outside code, not rebuilt):
 * a plain Application, with no push registration.
 */
public class AirBopApplication extends Application {
}
