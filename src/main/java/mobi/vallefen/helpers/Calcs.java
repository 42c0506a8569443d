/*
 * Spherical-earth helpers for dead reckoning. They convert between degrees and radians, project a
 * point a given distance along a bearing, and measure the initial bearing between two points.
 * predictLocation and predictLocationPerSecond both delegate to getPointFromDistanceBearing.
 * computeOffset performs the same projection on Mapbox LatLng values using primitive doubles.
 */
package mobi.vallefen.helpers;

import android.location.Location;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Klasa obliczeń
 **/

public class Calcs {
    
    /**
     * Takes a boxed Double, so a null argument throws NullPointerException on unboxing. Example:
     * 180 gives π.
     */
    public static Double degreesToRadians(Double degrees) {
        return degrees * Math.PI / 180;
    }

    public static Double radiansToDegrees(Double radians) {
        return radians * 180 / Math.PI;
    }

    /**
     * Projects 45 seconds ahead at the given speed, capped at 200 m. For example, 3 m/s gives 135
     * m, while 5 m/s would give 225 m and is cut to 200. Bearing is in degrees, and the result
     * carries only latitude and longitude.
     */
    public static Location predictLocation(Location location, Double speedInMS, Double bearing) {
        Double distance = 45 * speedInMS;
        Location newLocation;
        if(distance > 200) distance = 200.0;
        newLocation = getPointFromDistanceBearing(location, distance, bearing);
        return newLocation;
    }

    /**
     * When the fix reports zero speed or has no bearing, this returns the same Location instance
     * rather than a copy. Otherwise it returns a new point distanceDelta metres along the bearing.
     */
    public static Location predictLocationPerSecond(Location currentLocation, double distanceDelta, double bearing) {
        Location newLocation = currentLocation;
        if(currentLocation.getSpeed() > 0 && currentLocation.hasBearing()){
            newLocation = getPointFromDistanceBearing(currentLocation, 1.0 * distanceDelta, bearing);
        }
        return newLocation;
    }

    /**
     * Finds the destination on a sphere of radius 6,371,000 m, given a distance in metres and a
     * bearing in degrees clockwise from north. Example: starting at 0,0 and moving 111,195 m
     * (about one degree of arc) at bearing 90 gives latitude 0 and longitude about 1. Longitude is
     * not wrapped, so a start at 179 moved two degrees east gives 181.
     */
    public static Location getPointFromDistanceBearing(Location startLocation, Double distanceMeters, Double bearing) {
        Double radius = 6371000.0;
        Double distRatio = distanceMeters / radius;

        Double distRatioSine = Math.sin(distRatio);
        Double distRatioCosine = Math.cos(distRatio);

        Double startLatitudeRad = degreesToRadians(startLocation.getLatitude());
        Double startLongitudeRad = degreesToRadians(startLocation.getLongitude());

        Double startLatitudeCosine = Math.cos(startLatitudeRad);
        Double startLatitudeSine = Math.sin(startLatitudeRad);

        Double endLatitudeRads = Math.asin((startLatitudeSine * distRatioCosine) + (startLatitudeCosine * distRatioSine * Math.cos(degreesToRadians(bearing))));

        Double endLongitudeRads = startLongitudeRad + Math.atan2(Math.sin(degreesToRadians(bearing)) * distRatioSine * startLatitudeCosine, distRatioCosine - startLatitudeSine * Math.sin(endLatitudeRads));
        // A new Location with an empty provider; only latitude and longitude are set, and time,
        // speed and accuracy stay at their defaults.
        Location endLocation = new Location("");
        endLocation.setLatitude(radiansToDegrees(endLatitudeRads));
        endLocation.setLongitude(radiansToDegrees(endLongitudeRads));
        return endLocation;
    }

    /**
     * Returns the initial great-circle bearing in degrees from start toward end, in the range -180
     * to 180 rather than 0 to 360. Due east along the equator gives 90, due west gives -90, and
     * identical points give 0.
     */
    public static Double getBearingBetweenTwoPoints(Location startLocation, Location endLocation){
        Double y = Math.sin(degreesToRadians(endLocation.getLongitude()) - degreesToRadians(startLocation.getLongitude()))* Math.cos(degreesToRadians(endLocation.getLatitude()));
        Double x = (Math.cos(degreesToRadians(startLocation.getLatitude())) * Math.sin(degreesToRadians(endLocation.getLatitude()))) - (Math.sin(degreesToRadians(startLocation.getLatitude())) * Math.cos(degreesToRadians(endLocation.getLatitude())) * Math.cos(degreesToRadians(endLocation.getLongitude()) - degreesToRadians(startLocation.getLongitude())));
        Double angle = radiansToDegrees(Math.atan2(y,x));
        return angle;
    }

    /**
     * Same projection as getPointFromDistanceBearing but with radius 6,371,009 m, so results
     * differ very slightly. Distance is in metres and heading in degrees.
     */
    public static LatLng computeOffset(LatLng from, double distance, double heading) {
        // From here on, distance holds the angular distance in radians.
        distance /= 6371009;
        heading = Math.toRadians(heading);
        double fromLat = Math.toRadians(from.getLatitude());
        double fromLng = Math.toRadians(from.getLongitude());
        double cosDistance = Math.cos(distance);
        double sinDistance = Math.sin(distance);
        double sinFromLat = Math.sin(fromLat);
        double cosFromLat = Math.cos(fromLat);
        double sinLat = cosDistance * sinFromLat + sinDistance * cosFromLat * Math.cos(heading);
        double dLng = Math.atan2(
                sinDistance * cosFromLat * Math.sin(heading),
                cosDistance - sinFromLat * sinLat);
        return new LatLng(Math.toDegrees(Math.asin(sinLat)), Math.toDegrees(fromLng + dLng));
    }

}
