/*
 * Keeps running totals of downloaded bytes, elapsed milliseconds and reported extra delay, and
 * turns them into a bytes-per-second figure through one lazily created shared instance. Callers
 * start measuring, feed samples with addSample, and read the figure with getMeasuredSpeed,
 * EstimateBandwidth or stopMeasurement.
 */
package ir.tapsell.sdk.networkcacheutils;

public class BandwidthSampler {

    public static final long SPEED_NOT_MEASURED = -1;
    private static BandwidthSampler instance = null;
    private static final Object instantiation_lock = new Object();

    public static BandwidthSampler getInstance() {
        if (instance == null) {
            synchronized (instantiation_lock) {
                if (instance == null) {
                    instance = new BandwidthSampler();
                }
            }
        }
        return instance;
    }

    private long measuredSpeed = SPEED_NOT_MEASURED;

    private boolean isMeasuring = false;

    private long totalSampledBytes = 0;
    private long totalExtraDelay = 0;
    private long totalElapsedTime = 0;

    private long getMeasuredBandwidthBytesPerSecond() {
        return measuredSpeed;
    }

    /**
     * Worked from the totals rather than the cached field, so it is -1 whenever measuring is off;
     * for example 102400 bytes over 600 ms with 100 ms delay gives 1000 * 102400 / 500 = 204800.
     */
    public long EstimateBandwidth() {
        return isMeasuring && (totalElapsedTime - totalExtraDelay) > 0 ? (1000 * totalSampledBytes / (totalElapsedTime - totalExtraDelay)) : SPEED_NOT_MEASURED;
    }

    public long getMeasuredSpeed() {
        return measuredSpeed;
    }

    public void restartMeasurement() {
        // clear previous measurements
        measuredSpeed = SPEED_NOT_MEASURED;
        totalSampledBytes = 0;
        totalElapsedTime = 0;
        totalExtraDelay = 0;

        // start measuring
        isMeasuring = true;
    }

    public void startMeasurement() {
        // Unlike restartMeasurement it leaves the totals and the last figure in place, so new
        // samples add to earlier ones.
        isMeasuring = true;
    }

    /**
     * The extra delay is taken away from the elapsed time, so time the caller says it spent
     * waiting does not pull the figure down.
     */
    public void addSample(int sampledBytes, long elapsedTime, long extraDelay) {
        if (isMeasuring) {
            totalSampledBytes += sampledBytes;
            totalExtraDelay += extraDelay;
            totalElapsedTime += elapsedTime;
            // When net time is zero or negative the previous figure is kept.
            if ((totalElapsedTime - totalExtraDelay) > 0) {
                measuredSpeed = (1000 * totalSampledBytes / (totalElapsedTime - totalExtraDelay));
            }
        }
    }

    /**
     * Returns the last figure even when measuring was already off, which may be -1.
     */
    public long stopMeasurement() {
        if (isMeasuring) {
            isMeasuring = false;
            if ((totalElapsedTime - totalExtraDelay) > 0) {
                measuredSpeed = (1000 * totalSampledBytes / (totalElapsedTime - totalExtraDelay));
            }
        }
        return measuredSpeed;
    }

}
