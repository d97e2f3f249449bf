/*
 * Pairs device and screen params. The copy constructor deep-copies both, which lets
 * RendererAdapter keep a private snapshot.
 */
package cardboard;

/** The viewer and the phone screen it holds. */
public final class HeadMountedDisplay {
  public DeviceParams deviceParams;
  public ScreenParams screen;

  public HeadMountedDisplay(DeviceParams deviceParams, ScreenParams screen) {
    this.deviceParams = deviceParams;
    this.screen = screen;
  }

  public HeadMountedDisplay(HeadMountedDisplay hmd) {
    deviceParams = new DeviceParams(hmd.deviceParams);
    screen = new ScreenParams(hmd.screen);
  }
}
