/*
 * Builds the current display's HeadMountedDisplay at construction, from default viewer params and
 * the real screen size, and offers readers for stored overrides. Both readers go through read,
 * which returns null for a missing or unreadable file. They return null rather than partly filled
 * params when any value fails to parse.
 */
package cardboard;

import android.content.Context;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Current display params, and the ones a configuration app stored as key=value lines in
 * Cardboard/ under external storage: current_device_params (interpupillary_distance in meters,
 * field_of_view as degrees left,right,bottom,top) and phone_params (width, height in pixels).
 * Missing keys keep the defaults.
 */
public final class HeadMountedDisplayManager {
  public final Context context;
  public final HeadMountedDisplay hmd;

  public HeadMountedDisplayManager(Context context) {
    this.context = context;
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    hmd = new HeadMountedDisplay(new DeviceParams(), new ScreenParams(display));
  }

  /** The stored device params, or null when absent or unreadable. */
  public DeviceParams readDeviceParams() {
    Properties stored = read("current_device_params");
    if (stored == null) {
      return null;
    }
    DeviceParams params = new DeviceParams();
    try {
      String ipd = stored.getProperty("interpupillary_distance");
      if (ipd != null) {
        params.interpupillaryDistance = Float.parseFloat(ipd.trim());
      }
      String fov = stored.getProperty("field_of_view");
      if (fov != null) {
        String[] angles = fov.split(",");
        for (int i = 0; i < 4; i++) {
          // Fewer than four comma-separated parts throw ArrayIndexOutOfBoundsException, which is
          // caught below as a RuntimeException; extra parts are ignored. "40, 40, 35, 45" gives
          // left 40, right 40, bottom 35, top 45.
          params.fieldOfView[i] = Float.parseFloat(angles[i].trim());
        }
      }
    } catch (RuntimeException e) {
      return null;
    }
    return params;
  }

  /** The stored screen params over the display's, or null when absent or unreadable. */
  public ScreenParams readScreenParams(Display display) {
    Properties stored = read("phone_params");
    if (stored == null) {
      return null;
    }
    ScreenParams params = new ScreenParams(display);
    try {
      // A missing key falls back to the display's own value through the getProperty default.
      params.width = Integer.parseInt(stored.getProperty("width", String.valueOf(params.width)).trim());
      params.height = Integer.parseInt(stored.getProperty("height", String.valueOf(params.height)).trim());
    } catch (NumberFormatException e) {
      return null;
    }
    return params;
  }

  private static Properties read(String name) {
    // The path is resolved against external storage on every call, so the next read sees edits to
    // the files.
    File file = new File(new File(Environment.getExternalStorageDirectory(), "Cardboard"), name);
    try (InputStream in = new FileInputStream(file)) {
      Properties properties = new Properties();
      properties.load(in);
      return properties;
    } catch (IOException e) {
      return null;
    }
  }
}
