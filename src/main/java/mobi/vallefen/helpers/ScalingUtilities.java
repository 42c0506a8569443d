/*
 * Chooses one integer divisor that shrinks both sides of a source image towards a destination
 * size.
 */
package mobi.vallefen.helpers;

/**
 * Sample size for decoding a large image down to about a destination size.
 */
public class ScalingUtilities {

    /**
     * CROP: the image is to cover the destination, so both sides stay at least the destination
     * size. FIT: the image is to fit inside it, so only the side that limits the fit does.
     */
    public enum ScalingLogic {
        CROP, FIT
    }

    /**
     * The largest whole sample size (any integer, not only a power of two) for which the decoded
     * image keeps the size that the logic needs; at least 1.
     */
    public static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        // Integer division rounds down. Example: 4000 x 3000 to 1000 x 1000 gives 4 and 3, so CROP
        // takes 3 (1333 x 1000, covers) and FIT takes 4 (1000 x 750, fits). A zero destination
        // side throws ArithmeticException.
        int byWidth = srcWidth / dstWidth;
        int byHeight = srcHeight / dstHeight;
        int sampleSize = scalingLogic == ScalingLogic.CROP ? Math.min(byWidth, byHeight) : Math.max(byWidth, byHeight);
        // A source smaller than the destination gives 0, which is raised to 1.
        return Math.max(1, sampleSize);
    }
}
