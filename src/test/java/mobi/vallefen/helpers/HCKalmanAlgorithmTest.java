/*
 * Drives the Kalman filter with made-up GPS fixes under Robolectric, which supplies
 * android.location.Location. One test feeds a noisy straight track from a fixed seed and compares
 * the summed errors of raw and filtered positions against the true line. The other feeds noiseless
 * fixes half a second apart and checks where the last filtered position ends up.
 */
package mobi.vallefen.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class HCKalmanAlgorithmTest {

    /**
     * A boat sailing a straight line at about 3 m/s, one fix a second with about 5 m of noise: the filtered
     * positions lie clearly closer to the true track than the raw fixes.
     */
    @Test
    public void smoothsNoisyTrack() {
        // Seed 7 makes the Gaussian noise, and so both error sums, the same on every run, so the
        // 0.8 threshold gives the same result each time.
        Random random = new Random(7);
        // Both are in degrees: noise is the standard deviation added to each coordinate, and step
        // is the true advance per fix on both axes.
        double noise = 0.00005, step = 0.00003;
        long t0 = 1_700_000_000_000L;
        HCKalmanAlgorithm kalman = new HCKalmanAlgorithm(fix(54.0, 18.0, t0));

        double rawError = 0, filteredError = 0;
        // The first 20 fixes are left out of both sums, so the filter's start from the first fix
        // does not weigh on the comparison.
        int n = 300, warmUp = 20;
        for (int i = 1; i <= n; i++) {
            double lat = 54.0 + i * step, lon = 18.0 + i * step;
            Location raw = fix(lat + random.nextGaussian() * noise, lon + random.nextGaussian() * noise, t0 + i * 1000L);
            Location filtered = kalman.processState(raw);
            if (i > warmUp) {
                rawError += Math.hypot(raw.getLatitude() - lat, raw.getLongitude() - lon);
                filteredError += Math.hypot(filtered.getLatitude() - lat, filtered.getLongitude() - lon);
            }
        }
        // The filtered total error must be under 80% of the raw total.
        assertTrue(filteredError < 0.8 * rawError);
    }

    /** Fixes come twice a second, so two of them often fall within one second: the track stays on the boat. */
    @Test
    public void fixesWithinOneSecondKeepTheTrack() {
        long t0 = 1_700_000_000_000L;
        HCKalmanAlgorithm kalman = new HCKalmanAlgorithm(fix(54.0, 18.0, t0));
        Location filtered = null;
        for (int i = 1; i <= 20; i++) {
            filtered = kalman.processState(fix(54.0 + i * 0.00001, 18.0 + i * 0.00001, t0 + i * 500L));
        }
        // After 20 fixes of 0.00001 degrees each, the true position is 54.0002; the 0.00005
        // tolerance allows five steps of lag.
        assertEquals(54.0002, filtered.getLatitude(), 0.00005);
        assertEquals(18.0002, filtered.getLongitude(), 0.00005);
    }

    private static Location fix(double lat, double lon, long time) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        // Every fix reports the same 5 m accuracy.
        location.setAccuracy(5f);
        return location;
    }
}
