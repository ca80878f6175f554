package app.binary;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import com.drew.lang.Rational;

public final class GeoCoordinate {
	public GeoCoordinate(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	/**
	 * Returns the degrees, minutes, seconds (DMS) representation of the
	 * given GPS coordinate (decimal).
	 *
	 * @param coord The GPS coordinate in decimal format.
	 * @return The DMS representation of the given GPS coordinate.
	 */
	public static double[] toDms(double coord) {
		final double absCoord = Math.abs(coord % 1);
		return new double[] {
				(int) coord,
				(int) (absCoord * 60),
				(absCoord * 60) % 1 * 60 };
	}

	/**
	 * Returns a user friendly representation of a GPS coordinate
	 * (DMS representation).
	 *
	 * @param coord The GPS coordinate in decimal format.
	 * @return A user friendly representation of a GPS coordinate.
	 */
	public static String formatDms(double coord) {
		final double[] dms = toDms(coord);
		final NumberFormat nf = new DecimalFormat("0.##");
		return String.format("%s\u00B0 %s' %s\"", nf.format(dms[0]),
				nf.format(dms[1]), nf.format(dms[2]));
	}

	/**
	 * @param degrees Degrees
	 * @param minutes Minutes
	 * @param seconds Seconds
	 * @param negative <code>true</code> to negate the result, <code>false</code> to keep it positive.
	 * @return The decimal value, or <code>null</code> if it is not a number.
	 */
	public static Double toDecimal(
			final Rational degrees, 
			final Rational minutes, 
			final Rational seconds, 
			final boolean negative) {
		double value = Math.abs(degrees.doubleValue()) + minutes.doubleValue() / 60 + seconds.doubleValue() / 3600;
		return (Double.isNaN(value)) ? null : 
				(negative) ? -1 * value : value;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (GeoCoordinate.class != o.getClass())
			return false;
		final GeoCoordinate other = (GeoCoordinate) o;
		if (Double.compare(other.latitude, this.latitude) != 0)
			return false;
		if (Double.compare(other.longitude, this.longitude) != 0)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		long temp;
		temp = (this.latitude != +0.0d) ? Double.doubleToLongBits(this.latitude) : 0L;
		int result = (int) (temp ^ (temp >>> 32));
		temp = (this.longitude != +0.0d) ? Double.doubleToLongBits(this.longitude) : 0L;
		result = result * 31 + (int) (temp >>> 32 ^ temp);
		return result;
	}

	@Override
	public String toString() {
		return this.latitude + ", " + this.longitude;
	}

	private final double latitude;
	private final double longitude;
}
