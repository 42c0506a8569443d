/*
 * Smooths a stream of location fixes with a six-state Kalman filter over latitude, longitude and
 * altitude, each paired with its rate of change. The constructor seeds the state from a first fix.
 * Each processState call rebuilds the transition and noise matrices from the time since the
 * previous fix. It then forms a measurement from the new fix and finite-difference rates, and runs
 * one predict-update step in kalmanFilter. The estimate, covariance and previous fix carry over
 * between calls, so each result depends on all earlier fixes.
 */
package mobi.vallefen.helpers;

import android.location.Location;

import java.util.Calendar;

/**
 * Klasa algorytmu Kalmana dla linii
 **/

public class HCKalmanAlgorithm {

    /**
     * The state has six rows in the order latitude, its rate, longitude, its rate, altitude, its
     * rate; stateNDimension makes it a single column.
     */
    private int stateMDimension = 6;
    private int stateNDimension = 1;

    /**
     * Estimate carried over from the previous step, in the row order set by initKalman.
     */
    private HCMatrixObject xk1;

    /**
     * sigma scales the process noise built in processState. _rValue is the measurement noise
     * placed on each of R's six diagonal entries.
     */
    private double sigma = 1.0 / 16.0;
    private double _rValue = 0.4;

    private HCMatrixObject A;
    private HCMatrixObject Qt;
    private HCMatrixObject Pk1;
    private HCMatrixObject R;
    private HCMatrixObject zt;
    private boolean setSB = false;
    /**
     * Overwritten by initKalman during construction.
     */
    private long previousMeasureTime = Calendar.getInstance().getTimeInMillis();
    private Location previousLocation = new Location("");


    /**
     * Allocates the 6x6 and 6x1 matrices, then seeds them from the first fix.
     */
    public HCKalmanAlgorithm(Location intialLocation) {
        super();
        xk1 = new HCMatrixObject(stateMDimension, stateNDimension);
        Pk1 = new HCMatrixObject(stateMDimension, stateMDimension);
        A = new HCMatrixObject(stateMDimension, stateMDimension);
        Qt = new HCMatrixObject(stateMDimension, stateMDimension);
        R = new HCMatrixObject(stateMDimension, stateMDimension);
        zt = new HCMatrixObject(stateMDimension, stateNDimension);

        this.initKalman(intialLocation);

    }

    private void initKalman(Location location) {
        previousMeasureTime = location.getTime();
        previousLocation = location;

        // Rates start at zero, so the first prediction keeps the initial position.
        xk1.setMatrix(new double[][]{{location.getLatitude()}, {0.0}, {location.getLongitude()}, {0.0}, {location.getAltitude()}, {0.0}});
        // With zero prior covariance, the first step's uncertainty comes only from Qt. For a
        // deltaT of 1 s its entries are at most 0.0625, against 0.4 in R, so early fixes move the
        // estimate only a little.
        Pk1.setMatrix(new double[][]{{0.0, 0.0, 0.0, 0.0, 0.0, 0.0}, {0.0, 0.0, 0.0, 0.0, 0.0, 0.0}, {0.0, 0.0, 0.0, 0.0, 0.0, 0.0}, {0.0, 0.0, 0.0, 0.0, 0.0, 0.0}, {0.0, 0.0, 0.0, 0.0, 0.0, 0.0}, {0.0, 0.0, 0.0, 0.0, 0.0, 0.0}});
        // Identity placeholder; processState replaces A with a deltaT-based transition before
        // every filter step.
        A.setMatrix(new double[][]{{1.0, 0.0, 0.0, 0.0, 0.0, 0.0}, {0.0, 1.0, 0.0, 0.0, 0.0, 0.0}, {0.0, 0.0, 1.0, 0.0, 0.0, 0.0}, {0.0, 0.0, 0.0, 1.0, 0.0, 0.0}, {0.0, 0.0, 0.0, 0.0, 1.0, 0.0}, {0.0, 0.0, 0.0, 0.0, 0.0, 1.0}});
        // A diagonal R treats the noise in each of the six measured values as independent.
        R.setMatrix(new double[][]{{_rValue, 0.0, 0.0, 0.0, 0.0, 0.0}, {0.0, _rValue, 0.0, 0.0, 0.0, 0.0}, {0.0, 0.0, _rValue, 0.0, 0.0, 0.0}, {0.0, 0.0, 0.0, _rValue, 0.0, 0.0}, {0.0, 0.0, 0.0, 0.0, _rValue, 0.0,}, {0.0, 0.0, 0.0, 0.0, 0.0, _rValue}});
    }

    /**
     * Runs one filter step for a new fix and returns the smoothed location. The previous-fix
     * fields are updated before kalmanFilter runs, because kalmanFilter reads accuracy and time
     * from them.
     */
    public Location processState(Location location) {
        long currentMeasureTime = location.getTime();
        // The difference is taken in milliseconds and converted to fractional seconds, so two
        // fixes within the same second still give a non-zero deltaT.
        double deltaT = (currentMeasureTime - previousMeasureTime) / 1000.0;

        // Constant-velocity transition: each position row adds deltaT times its rate row. For
        // example, a deltaT of 2 gives latitude plus twice the latitude rate.
        A.setMatrix(new double[][]{{1.0, deltaT, 0.0, 0.0, 0.0, 0.0}, {0.0, 1.0, 0.0, 0.0, 0.0, 0.0}, {0.0, 0.0, 1.0, deltaT, 0.0, 0.0}, {0.0, 0.0, 0.0, 1.0, 0.0, 0.0}, {0.0, 0.0, 0.0, 0.0, 1.0, deltaT}, {0.0, 0.0, 0.0, 0.0, 0.0, 1.0}});
        // Process noise for a constant-velocity model with acceleration variance sigma. Example
        // with deltaT 2: q1 = (1/16)(16/4) = 0.25, q2 = (1/16)(8/2) = 0.25, q3 = (1/16)(4) = 0.25.
        double q1 = sigma * (Math.pow(deltaT, 4.0) / 4.0);
        double q2 = sigma * (Math.pow(deltaT, 3.0) / 2.0);
        double q3 = sigma * Math.pow(deltaT, 2.0);

        Qt.setMatrix(new double[][]{{q1, q2, 0.0, 0.0, 0.0, 0.0}, {q2, q3, 0.0, 0.0, 0.0, 0.0}, {0.0, 0.0, q1, q2, 0.0, 0.0}, {0.0, 0.0, q2, q3, 0.0, 0.0}, {0.0, 0.0, 0.0, 0.0, q1, q2}, {0.0, 0.0, 0.0, 0.0, q2, q3}});


        // Rates are finite differences, in degrees per second for latitude and longitude and
        // metres per second for altitude. For example, a latitude change of 0.0001 degrees over 2
        // s gives 0.00005.
        double deltaLatitude = location.getLatitude() - previousLocation.getLatitude();
        double deltaLongitude = location.getLongitude() - previousLocation.getLongitude();
        double deltaHeight = location.getAltitude() - previousLocation.getAltitude();

        double latSpeed = ( deltaLatitude ) / deltaT;
        double lonSpeed = ( deltaLongitude) / deltaT;
        double altSpeed = ( deltaHeight) / deltaT;

        // The measurement covers all six state rows, which is why the update combines zt and R
        // with the prediction directly, with no separate measurement matrix.
        zt.setMatrix(new double[][]{{location.getLatitude()}, {latSpeed}, {location.getLongitude()}, {lonSpeed}, {location.getAltitude()}, {altSpeed}});

        // Stored before kalmanFilter runs, because kalmanFilter reads accuracy and time from these
        // fields.
        previousLocation = location;
        previousMeasureTime = currentMeasureTime;

        return kalmanFilter();
    }

    /**
     * One predict-update step. It projects the state and covariance with A and Qt, weighs the
     * predicted covariance against R to form the gain, and corrects the prediction by the gain
     * times the residual zt minus prediction. A large predicted covariance pulls the result toward
     * the new fix; a small one keeps it near the prediction.
     */
    private Location kalmanFilter() {
        // predict
        HCMatrixObject xkk = HCMatrixObject.mul(A, xk1);
        // covariance projection
        HCMatrixObject Pkk = HCMatrixObject.add(HCMatrixObject.mul(HCMatrixObject.mul(A, Pk1), A.transpose()), Qt);
        // gain factor
        HCMatrixObject Kkk = HCMatrixObject.mul(Pkk, HCMatrixObject.add(Pkk, R).inverseMatrix());
        // new measures
        HCMatrixObject xk = HCMatrixObject.add(xkk, HCMatrixObject.mul(Kkk, HCMatrixObject.sub(zt, xkk)));
        // new covariance
        HCMatrixObject Pk = HCMatrixObject.mul(HCMatrixObject.sub(HCMatrixObject.getIdentityMatrix(stateMDimension), Kkk), Pkk);

        // The corrected state and covariance become the prior for the next processState call.
        xk1 = xk;
        Pk1 = Pk;

        // Rows 0, 2 and 4 hold the positions, and the rate rows are not returned. xk and xk1 refer
        // to the same object at this point.
        double latitude = xk.matrix.get(0,0);
        double longitude = xk1.matrix.get(2,0);
        double altitude = xk1.matrix.get(4,0);

        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        // Accuracy here and the time set below come from the fix just passed to processState,
        // which was stored in previousLocation before this call.
        location.setAccuracy(previousLocation.getAccuracy());

        if (setSB) {
            location.setSpeed(previousLocation.getSpeed());
            location.setBearing(previousLocation.getBearing());
        }

        location.setTime(previousMeasureTime);
        return location;
    }

   /**
    * Re-seeds the state, covariance, previous fix and previous time from the given location,
    * discarding all history; the next processState rebuilds Qt and zt.
    */
   public void resetKalman(Location location){
       this.initKalman(location);
   }

}
