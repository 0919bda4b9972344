/*
 * Starts the desktop build by configuring an LWJGL window and running Webbels with the desktop
 * platform hooks.
 */
package net.milerel.webbels.desktop;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

import net.milerel.webbels.core.Webbels;

public class DesktopLauncher {

	public static void main (String[] arg) {
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		PlatformDesktop platform = new PlatformDesktop();
		// Height above width gives a portrait window of 480 by 720 pixels.
		config.height = 720;
		config.width = 480;
		config.samples = 16;
		config.vSyncEnabled = true;
		config.foregroundFPS = 20;
		config.backgroundFPS = 5;
		new LwjglApplication(new Webbels(platform), config);
	}
}
