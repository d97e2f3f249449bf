/*
 * A Runnable that performs one of five fragment UI jobs, chosen by mode. Mode 0 hides the overlay
 * and the settings overlay. Mode 1 removes the child at index 0 of the container. Mode 2 builds a
 * CardboardView, inserts it at that same index and configures it for OpenGL ES 2 rendering on
 * demand. Mode 3 redraws telemetry text from fragment.osdData, as a stereo overlay in VR mode or
 * as flat TextViews otherwise. Any other mode wraps the fragment's SurfaceTexture in a Surface and
 * starts MessageDispatcher. Every binding lookup is null-checked, so a missing binding or view
 * skips only that step.
 */
package app.cardboard;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibelio.litchi.vue.FirstFragment;
import com.mibelio.litchi.vue.OverlaySettings;
import com.mibelio.litchi.vue.R;
import com.mibelio.litchi.vue.view.CardboardOverlaySettingsView;
import com.mibelio.litchi.vue.view.CardboardOverlayView;

import java.util.Arrays;
import java.util.Locale;

import cardboard.CardboardView;
import com.mibelio.litchi.vue.databinding.FragmentFirstBinding;
import util.Globals;

public final class OverlayUpdater implements Runnable {
    /**
     * Values outside 0..3 reach the default branch, which starts the surface dispatcher.
     */
    public final int mode;
    public final FirstFragment fragment;

    public OverlayUpdater(FirstFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            // Hides the overlay in two steps, then the settings overlay. Each hop re-reads
            // fragment.binding, so a binding that is already cleared leaves the views untouched.
            case 0: {
                View settingsView = null;
                FirstFragment fragment = this.fragment;
                FragmentFirstBinding binding = fragment.binding;
                if (binding != null) {
                    CardboardOverlayView cardboardOverlayView = binding.overlayView;
                    if (cardboardOverlayView != null) {
                        // The overlay's own setEyesVisibility runs first, then the plain view
                        // visibility is set as well.
                        cardboardOverlayView.setEyesVisibility(View.GONE);
                    }
                }
                FragmentFirstBinding binding2 = fragment.binding;
                View view;
                if (binding2 != null) {
                    view = binding2.overlayView;
                } else {
                    view = null;
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                FragmentFirstBinding binding3 = fragment.binding;
                if (binding3 != null) {
                    settingsView = binding3.overlaySettingsView;
                }
                if (settingsView != null) {
                    settingsView.setVisibility(View.GONE);
                }
                return;
            }
            // Index 0 is where mode 2 inserts the CardboardView, so this takes out whatever child
            // sits first. The fragment's videoView reference is dropped as well.
            case 1: {
                FirstFragment fragment = this.fragment;
                FragmentFirstBinding binding = fragment.binding;
                if (binding != null) {
                    ViewGroup viewGroup = binding.container;
                    if (viewGroup != null) {
                        viewGroup.removeViewAt(0);
                    }
                }
                fragment.videoView = null;
                return;
            }
            case 2: {
                FirstFragment fragment = this.fragment;
                // Each run of mode 2 creates a fresh view, stores it on the fragment and resets
                // cameraFov to 0.
                CardboardView cardboardView = fragment.cardboardView = new CardboardView(fragment.getActivity());
                fragment.cameraFov = 0.0F;
                FragmentFirstBinding binding = fragment.binding;
                if (binding != null) {
                    ViewGroup viewGroup = binding.container;
                    if (viewGroup != null) {
                        // Index 0 is drawn first, so the GL view sits behind the overlay views
                        // added after it in the container.
                        viewGroup.addView(cardboardView, 0);
                    }
                }
                FragmentFirstBinding binding2 = fragment.binding;
                View view2;
                if (binding2 != null) {
                    view2 = binding2.overlayView;
                } else {
                    view2 = null;
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                // Calls the event handler directly with a new RefreshEvent instead of posting it
                // through the event bus, so the refresh happens before the steps below.
                fragment.onEventMainThread(new FirstFragment.RefreshEvent());
                Handler mainHandler = fragment.getHandler();
                // Queues FragmentTask mode 2 on the fragment's handler to run 500 ms after this
                // setup.
                mainHandler.postDelayed(new FragmentTask(fragment, 2), 500L);
                FragmentFirstBinding binding3 = fragment.binding;
                if (binding3 != null) {
                    CardboardOverlayView cardboardOverlayView = binding3.overlayView;
                    if (cardboardOverlayView != null) {
                        // Applies the stored depth offset from OverlaySettings to the overlay
                        // shown just above.
                        cardboardOverlayView.setDepthOffset(OverlaySettings.getDepthOffset());
                    }
                }
                FragmentFirstBinding binding4 = fragment.binding;
                if (binding4 != null) {
                    CardboardOverlaySettingsView cardboardOverlaySettingsView = binding4.overlaySettingsView;
                    if (cardboardOverlaySettingsView != null) {
                        // The recenter button is hidden but keeps its layout space.
                        cardboardOverlaySettingsView.recenterButton.setVisibility(View.INVISIBLE);
                        cardboardOverlaySettingsView.recenterButton.requestLayout();
                    }
                }
                FragmentFirstBinding binding5 = fragment.binding;
                View settingsView;
                if (binding5 != null) {
                    settingsView = binding5.overlaySettingsView;
                } else {
                    settingsView = null;
                }
                if (settingsView != null) {
                    settingsView.setVisibility(View.VISIBLE);
                }
                FragmentFirstBinding binding6 = fragment.binding;
                if (binding6 != null) {
                    CardboardOverlaySettingsView cardboardOverlaySettingsView2 = binding6.overlaySettingsView;
                    if (cardboardOverlaySettingsView2 != null) {
                        // Refreshes the settings overlay only after it has been made visible.
                        cardboardOverlaySettingsView2.refresh();
                    }
                }
                // GLSurfaceView needs the client version set before setRenderer. Version 2 selects
                // an OpenGL ES 2 context for PreviewRenderer.
                cardboardView.setEGLContextClientVersion(2);
                // setRenderer starts the GL thread. The render mode and options below are set
                // after it, as GLSurfaceView requires for setRenderMode.
                cardboardView.setRenderer(new PreviewRenderer(fragment));
                // A frame is drawn only when requestRender is called, which FrameAvailableListener
                // does for each new texture frame.
                cardboardView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                cardboardView.setDistortionCorrectionEnabled(true);
                cardboardView.setSettingsButtonEnabled(false);
                cardboardView.setAlignmentMarkerEnabled(false);
                // Resumes the GL view's render thread so the newly built view starts drawing.
                cardboardView.onResume();
                return;
            }
            case 3: {
                FirstFragment fragment = this.fragment;
                // isVrMode chooses between status text on the stereo overlay and the separate
                // TextViews in the else branch.
                if (fragment.isVrMode) {
                    // 3D speed from all three velocity components
                    OsdData osdData = fragment.osdData;
                    float pow = (osdData != null ? osdData.velocityX : 0.0F) * (osdData != null ? osdData.velocityX : 0.0F);
                    float pow2 = (osdData != null ? osdData.velocityY : 0.0F) * (osdData != null ? osdData.velocityY : 0.0F) + pow;
                    // Example: velocities 3, 4 and 0 give sqrt(9 + 16 + 0) = 5. With no osdData,
                    // every component is 0 and the speed is 0.
                    float speed = (float) Math.sqrt((osdData != null ? osdData.velocityZ : 0.0F) * (osdData != null ? osdData.velocityZ : 0.0F) + pow2);
                    OsdData osdData2 = fragment.osdData;
                    // Without osdData, the altitude, distance, GPS count, battery and both signal
                    // values all fall back to 0.
                    double altitude = osdData2 != null ? osdData2.altitude : 0.0F;
                    double distance = osdData2 != null ? osdData2.distance : 0.0F;
                    int gps = osdData2 != null ? osdData2.gpsCount : 0;
                    int battery = osdData2 != null ? osdData2.batteryLevel : 0;
                    int uplink = osdData2 != null ? osdData2.uplinkSignal : 0;
                    int downlink = osdData2 != null ? osdData2.downlinkSignal : 0;
                    FragmentFirstBinding binding = fragment.binding;
                    if (binding != null) {
                        CardboardOverlayView cardboardOverlayView = binding.overlayView;
                        if (cardboardOverlayView != null) {
                            // The resource formats use String.format without a locale, so the
                            // default locale applies. Globals does the unit formatting of distance
                            // and speed.
                            String altitudeText = String.format(fragment.getString(R.string.altitude_short_fmt), Globals.formatDistance(altitude));
                            String distanceText = String.format(fragment.getString(R.string.distance_short_fmt), Globals.formatDistance(distance));
                            String speedText = String.format(fragment.getString(R.string.speed_short_fmt), Globals.formatSpeed(speed));
                            String gpsText = String.format(fragment.getString(R.string.gps_short_fmt), String.valueOf(gps));
                            String batteryText = String.format(fragment.getString(R.string.battery_short_fmt), String.valueOf(battery));
                            // Example: uplink 80 and downlink 60 give "  ↑ 80% ↓ 60%". This is
                            // appended directly after the battery text on the second status line.
                            String signalText = String.format("  \u2191 %d%% \u2193 %d%%",
                                    Arrays.copyOf(new Object[]{Integer.valueOf(uplink), Integer.valueOf(downlink)}, 2));
                            cardboardOverlayView.setStatusText(altitudeText + "  " + distanceText + "  " + speedText + "\n" + gpsText + "  " + batteryText + signalText);
                        }
                    }
                    // The record timer is updated only while Globals.recordTimeEnabled is set.
                    // When it is off, the overlay keeps whatever it last showed.
                    if (Globals.recordTimeEnabled) {
                        OsdData osdData3 = fragment.osdData;
                        long recordTime;
                        if (osdData3 != null) {
                            recordTime = osdData3.recordTime;
                        } else {
                            recordTime = 0L;
                        }
                        Locale locale = Locale.US;
                        Object[] args = new Object[2];
                        long secondsPerMinute = 60;
                        // Splits recordTime into minutes and a two-digit remainder. Example: 125
                        // gives "2:05" and 59 gives "0:59". Locale.US keeps the digits ASCII.
                        args[0] = recordTime / secondsPerMinute;
                        args[1] = recordTime % secondsPerMinute;
                        String format = String.format(locale, "%d:%02d", Arrays.copyOf(args, 2));
                        FragmentFirstBinding binding3 = fragment.binding;
                        if (binding3 != null) {
                            CardboardOverlayView cardboardOverlayView2 = binding3.overlayView;
                            if (cardboardOverlayView2 != null) {
                                cardboardOverlayView2.setVRRecordTime(format);
                            }
                        }
                    }
                    FragmentFirstBinding binding4 = fragment.binding;
                    if (binding4 != null) {
                        CardboardOverlayView cardboardOverlayView5 = binding4.overlayView;
                        if (cardboardOverlayView5 != null) {
                            OsdData osdData11 = fragment.osdData;
                            // The recording indicator is off whenever osdData is null.
                            cardboardOverlayView5.setIsRecording(osdData11 != null ? osdData11.recording : false);
                        }
                    }
                } else {
                    // horizontal speed from the two horizontal velocity components
                    OsdData osdData12 = fragment.osdData;
                    float pow3 = (osdData12 != null ? osdData12.velocityX : 0.0F) * (osdData12 != null ? osdData12.velocityX : 0.0F);
                    // Only the two horizontal components feed this value. Example: 3 and 4 give 5.
                    // velocityZ is shown separately as the vertical speed.
                    float horizontalSpeed = (float) Math.sqrt((osdData12 != null ? osdData12.velocityY : 0.0F) * (osdData12 != null ? osdData12.velocityY : 0.0F) + pow3);
                    OsdData osdData14 = fragment.osdData;
                    float verticalSpeed;
                    if (osdData14 != null) {
                        verticalSpeed = osdData14.velocityZ;
                    } else {
                        verticalSpeed = 0.0F;
                    }
                    FragmentFirstBinding binding5 = fragment.binding;
                    TextView view3;
                    if (binding5 != null) {
                        view3 = binding5.altitudeText;
                    } else {
                        view3 = null;
                    }
                    // distanceFormat starts as the feet format and switches to meters only when the
                    // unit is not 2.
                    String distanceFormat = "%.1fft";
                    if (view3 != null) {
                        Object[] args = new Object[1];
                        double altitude = osdData14 != null ? osdData14.altitude : 0.0F;
                        String altitudeFormat;
                        // Unit 2 converts metres to feet. Example: altitude 10 becomes 32.808,
                        // shown as "A: 32.8ft". Any other unit shows "A: 10.0m".
                        if (Globals.unit == 2) {
                            altitude *= 3.2808;
                            altitudeFormat = "%.1fft";
                        } else {
                            altitudeFormat = "%.1fm";
                        }
                        // Locale.US fixes the decimal separator to a dot, whatever the device
                        // locale.
                        String format2 = String.format(Locale.US, altitudeFormat, Arrays.copyOf(new Object[]{Double.valueOf(altitude)}, 1));
                        args[0] = format2;
                        String format3 = String.format("A: %s", Arrays.copyOf(args, 1));
                        view3.setText(format3);
                    }
                    FragmentFirstBinding binding6 = fragment.binding;
                    TextView view4;
                    if (binding6 != null) {
                        view4 = binding6.distanceText;
                    } else {
                        view4 = null;
                    }
                    if (view4 != null) {
                        Object[] args = new Object[1];
                        // Distance re-reads fragment.osdData instead of reusing osdData14, and a
                        // null value shows as 0.
                        OsdData osdData16 = fragment.osdData;
                        double distance = osdData16 != null ? osdData16.distance : 0.0F;
                        // Unit 2 keeps the feet format and scales by 3.2808. Every other unit
                        // switches to metres. Example: 100 shows as "D: 328.1ft" or "D: 100.0m".
                        if (Globals.unit == 2) {
                            distance *= 3.2808;
                        } else {
                            distanceFormat = "%.1fm";
                        }
                        String format4 = String.format(Locale.US, distanceFormat, Arrays.copyOf(new Object[]{Double.valueOf(distance)}, 1));
                        args[0] = format4;
                        String format5 = String.format("D: %s", Arrays.copyOf(args, 1));
                        view4.setText(format5);
                    }
                    FragmentFirstBinding binding7 = fragment.binding;
                    TextView view5;
                    if (binding7 != null) {
                        view5 = binding7.speedText;
                    } else {
                        view5 = null;
                    }
                    if (view5 != null) {
                        String format6 = String.format("S: %s", Arrays.copyOf(new Object[]{Globals.formatSpeed(horizontalSpeed)}, 1));
                        view5.setText(format6);
                    }
                    FragmentFirstBinding binding8 = fragment.binding;
                    TextView view6;
                    if (binding8 != null) {
                        view6 = binding8.verticalSpeedText;
                    } else {
                        view6 = null;
                    }
                    if (view6 != null) {
                        String arrow;
                        // A negative velocityZ shows "⇡", a positive one shows "⇣" and exactly 0
                        // shows a blank. The number is always the magnitude. Example: -2.5 shows
                        // "⇡" followed by formatSpeed(2.5).
                        if (verticalSpeed == 0.0f) {
                            arrow = " ";
                        } else if (verticalSpeed < 0.0f) {
                            arrow = "⇡";
                        } else {
                            arrow = "⇣";
                        }
                        String format7 = String.format("%s%s", Arrays.copyOf(new Object[]{arrow, Globals.formatSpeed(Math.abs(verticalSpeed))}, 2));
                        view6.setText(format7);
                    }
                }
                return;
            }
            default: {
                FirstFragment fragment = this.fragment;
                MessageDispatcher messageDispatcher = MessageDispatcher.INSTANCE;
                // Each run wraps fragment.surfaceTexture in a new Surface and hands it to
                // MessageDispatcher before starting it.
                messageDispatcher.setSurface(new Surface(fragment.surfaceTexture));
                messageDispatcher.start();
                return;
            }
        }
    }
}
