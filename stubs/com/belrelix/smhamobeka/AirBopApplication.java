package com.belrelix.smhamobeka;

import android.app.Application;

/**
 * Stand-in for the push-messaging SDK's Application base class, which is not available here.
 * It adds nothing to android.app.Application.
 */
public class AirBopApplication extends Application {
}
