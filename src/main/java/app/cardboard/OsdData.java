/*
 * Immutable value object: the constructor stores each argument once into a final field, and
 * consumers such as PreviewRenderer read the fields straight off the instance. The Location
 * objects are kept by reference, as passed in.
 */
package app.cardboard;

import android.location.Location;

/**
 * One OSD packet's telemetry, in the order TelemetryConnectionTask decodes it.
 */
public final class OsdData {
    public final float velocityX;
    public final float velocityY;
    public final float velocityZ;
    public final short gpsCount;
    public final short batteryLevel;
    public final short uplinkSignal;
    public final short downlinkSignal;
    public final float altitude;
    public final float distance;
    /**
     * PreviewRenderer takes the bearing from rcLocation to this, so both locations must be
     * non-null whenever a packet is shown.
     */
    public final Location homeLocation;
    public final Location rcLocation;
    /**
     * It is subtracted from a Location bearing in degrees, so the code treats it as degrees too.
     */
    public final float heading;
    public final boolean recording;
    public final long recordTime;
    public final double flightDistance;

    public OsdData(float velocityX, float velocityY, float velocityZ, short gpsCount, short batteryLevel,
                   short uplinkSignal, short downlinkSignal, float altitude, float distance, Location homeLocation,
                   Location rcLocation, float heading, boolean recording, long recordTime, double flightDistance) {
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.velocityZ = velocityZ;
        this.gpsCount = gpsCount;
        this.batteryLevel = batteryLevel;
        this.uplinkSignal = uplinkSignal;
        this.downlinkSignal = downlinkSignal;
        this.altitude = altitude;
        this.distance = distance;
        this.homeLocation = homeLocation;
        this.rcLocation = rcLocation;
        this.heading = heading;
        this.recording = recording;
        this.recordTime = recordTime;
        this.flightDistance = flightDistance;
    }
}
