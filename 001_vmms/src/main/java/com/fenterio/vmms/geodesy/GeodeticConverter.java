package com.fenterio.vmms.geodesy;

import com.fenterio.vmms.Constants;
import com.fenterio.vmms.geometry.points.PointD3D;
import com.fenterio.vmms.wayfinding.model.LatLng;

public final class GeodeticConverter {
    private double semiMajorAxis;
    private double semiMinorAxis;
    private double computedFlattening;
    private double eccentricity;
    private double eccentricitySquared;
    private double equatorialRadius;
    private double flattening;
    private double polarRadius;

    public GeodeticConverter() {
        equatorialRadius = Constants.R;
        // WGS84 flattening; the resulting polar radius is about 6356.752 km.
        flattening = 1 / 298.257223563;
        polarRadius = equatorialRadius * (1 - flattening);

        semiMajorAxis = equatorialRadius;
        semiMinorAxis = polarRadius;
        computedFlattening = 1.0 - (polarRadius / equatorialRadius);
        // First eccentricity squared, about 0.00669438; toEcef's z term relies on the field
        // derived from it.
        eccentricitySquared = 1.0 - ((polarRadius * polarRadius) / (equatorialRadius * equatorialRadius));
        eccentricity = Math.sqrt(eccentricitySquared);
    }

    /// Converts a geographical point consisting of a <see cref="LatLng"/> into ECEF (Earth-centered, Earth-fixed) coordinates.
    /// ECEF coordinates are a means of expressing geographical points as X, Y, and Z coordinates, such that the origin is located at the center of the earth.
    /// <param name="latLng">
    /// The <see cref="LatLng"/> to convert.
    /// </param>
    /// <param name="systemElevation">
    /// Not used; the point is converted at zero elevation.
    /// </param>
    /// <returns>
    /// ECEF (Earth-centered, Earth-fixed) coordinates of the <see cref="LatLng"/>.
    /// </returns>
    public final PointD3D toEcef(LatLng latLng, double systemElevation) {
        double latitude = latLng.latitude;
        double longitude = latLng.longitude;
        double elevation = 0.0;

        // Latitude and longitude arrive in degrees and are converted to radians here.
        double cosLa = Math.cos(latitude * (Math.PI / Constants.PI_DEGREES));
        double sinLa = Math.sin(latitude * (Math.PI / Constants.PI_DEGREES));
        double cosLn = Math.cos(longitude * (Math.PI / Constants.PI_DEGREES));
        double sinLn = Math.sin(longitude * (Math.PI / Constants.PI_DEGREES));

        //ellipsoid equations
        double eccentricitySquaredAtLat = 1 - (semiMinorAxis * semiMinorAxis) / (semiMajorAxis * semiMajorAxis);
        double eccentricity = Math.sqrt(eccentricitySquaredAtLat);
        // At the equator sinLa is 0, so the prime vertical radius equals the equatorial radius.
        double denominator = 1 - eccentricitySquaredAtLat * sinLa * sinLa;
        double primeVerticalRadius = semiMajorAxis / Math.sqrt(denominator);
        double meridianRadius = primeVerticalRadius * (1 - eccentricitySquaredAtLat) / denominator;
        double xRadius = primeVerticalRadius * cosLa;
        double zRadius = (1 - eccentricitySquaredAtLat) * primeVerticalRadius * sinLa;

        // Radii at the latitude: x = geocentric radius, y = prime vertical radius, Z = meridian radius.
        PointD3D radii = new PointD3D();
        radii.x = Math.sqrt(xRadius * xRadius + zRadius * zRadius);
        radii.y = primeVerticalRadius;
        radii.Z = meridianRadius;

        double N = radii.y;
        // Elevation is fixed at zero, so results lie on the ellipsoid surface, in kilometers like
        // the axes.
        double xy = (N + elevation) * cosLa;
        // Example: latitude 0, longitude 0 gives (6378.137, 0, 0); latitude 90 gives x and y near
        // 0 and Z about 6356.752.
        double x_coord = xy * cosLn;
        double y_coord = xy * sinLn;
        // This reads the field eccentricity, not the local of the same name; both hold the same
        // value.
        double z_coord = ((1 - this.eccentricity * this.eccentricity) * N + elevation) * sinLa;

        PointD3D point3d = new PointD3D();
        point3d.x = x_coord;
        point3d.y = y_coord;
        point3d.Z = z_coord;

        return point3d;
    }
}
