/*
 * Installs the captured device parameters into the adapter's display description and marks the
 * adapter dirty.
 */
package cardboard;

public final class UpdateDeviceParamsTask implements Runnable {
    public final CardboardController.RendererAdapter owner;
    public final DeviceParams params;
    public UpdateDeviceParamsTask(CardboardController.RendererAdapter adapter, DeviceParams deviceParams) {
        this.owner = adapter;
        this.params = deviceParams;
    }

    @Override
    public final void run() {
        HeadMountedDisplay hmd = this.owner.hmd;
        // Copies again, so the display's params stay separate from the object held by this task.
        hmd.deviceParams = new DeviceParams(this.params);
        this.owner.dirty = true;
    }
}
