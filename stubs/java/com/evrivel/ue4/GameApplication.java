/*
 * Stand-in for the game host's Application class, which the layer's Entry extends. The host's own
 * start-up work is not part of this project, so this stand-in adds nothing to Application.
 */
package com.evrivel.ue4;

import android.app.Application;

public class GameApplication extends Application {
}
