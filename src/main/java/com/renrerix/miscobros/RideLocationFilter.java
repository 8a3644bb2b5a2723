package com.renrerix.miscobros;

import android.location.Location;

/**
 * Filters GPS fixes during a ride and keeps a smoothed speed in meters per second. It holds the
 * last accepted fix, an unconfirmed jump candidate, and the current speed, with NaN meaning
 * unknown. `reset` clears all three before a new ride.
 */
final class RideLocationFilter {
    private Location last;
    private Location candidate;
    private double speed = Double.NaN;

    void reset() {
        last = null;
        candidate = null;
        speed = Double.NaN;
    }

    boolean accept(Location location) {
        // Fixes with no accuracy or worse than 65 m are rejected. The reported speed is trusted
        // only if it lies between 0 and 65 m/s and its stated accuracy, if any, is within 3 m/s.
        if (!location.hasAccuracy() || location.getAccuracy() > 65f) return false;
        double observedSpeed = Double.NaN;
        if (location.hasSpeed() && location.getSpeed() >= 0
                && location.getSpeed() <= 65
                && (!location.hasSpeedAccuracy() || location.getSpeedAccuracyMetersPerSecond() <= 3)) {
            observedSpeed = location.getSpeed();
        }
        if (last == null) {
            last = new Location(location);
            speed = observedSpeed;
            return true;
        }
        double seconds = (location.getElapsedRealtimeNanos()
                - last.getElapsedRealtimeNanos()) / 1_000_000_000d;
        if (seconds <= 0) return false;
        double distance = last.distanceTo(location);
        // The position tolerance is the sum of both accuracies, clamped to 8–35 m.
        double accuracy = Math.max(8f, Math.min(35f, last.getAccuracy() + location.getAccuracy()));
        // With a known speed of 10 m/s and a 2 s gap, the allowed speed is max(13, 10 + 18) = 28
        // m/s. That allows 56 m of movement plus the tolerance.
        double maximumSpeed = Double.isNaN(speed)
                ? 65 : Math.min(65, Math.max(13, speed + 9 * seconds));
        if (distance > maximumSpeed * seconds + accuracy) {
            // An implausible jump is only accepted once a consistent follow-up fix confirms it.
            double candidateSeconds = candidate == null ? 0
                    : (location.getElapsedRealtimeNanos()
                            - candidate.getElapsedRealtimeNanos()) / 1_000_000_000d;
            if (candidateSeconds <= 0 || candidateSeconds > 12) {
                candidate = new Location(location);
                return false;
            }
            if (candidate.distanceTo(location) > 65 * candidateSeconds + accuracy) {
                candidate = new Location(location);
                return false;
            }
        } else if (Double.isNaN(observedSpeed)) {
            // Movement within the tolerance counts as standing still. Otherwise speed is distance
            // over time, capped at 65 m/s.
            observedSpeed = distance <= accuracy ? 0 : Math.min(65, distance / seconds);
        }
        // Smooth speed changes between closely spaced fixes.
        if (!Double.isNaN(observedSpeed) && !Double.isNaN(speed) && seconds < 8) {
            // Fixes under 8 s apart blend in gradually. Going from 10 to 20 m/s over 1 s gives 10
            // + 10 × 0.4 = 14 m/s.
            observedSpeed = speed + (observedSpeed - speed) * Math.min(1, seconds / 2.5);
        }
        last = new Location(location);
        candidate = null;
        speed = observedSpeed;
        return true;
    }

    /**
     * Returns -1 while the speed is unknown.
     */
    double speed() { return Double.isNaN(speed) ? -1 : speed; }
}
