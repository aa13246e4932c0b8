/*
 * Adds longitude, latitude and an AccountID to BaseEntity and extends equality and hashing to
 * cover them.
 */
package com.talnoto.laibao.entity;

public class LocationEntity extends BaseEntity {

	double longitude;
	double latitude;
	int AccountID;

	public int getAccountID() {
		return AccountID;
	}

	public void setAccountID(int accountID) {
		AccountID = accountID;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o instanceof LocationEntity && super.equals(o)) {
			LocationEntity that = (LocationEntity) o;

			if (AccountID != that.AccountID) return false;
			if (Double.compare(that.longitude, longitude) != 0) return false;
			return Double.compare(that.latitude, latitude) == 0;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// doubleToLongBits follows the same rules as Double.compare, which keeps hashing
		// consistent with equals; each 64-bit value is folded to 32 bits by XOR of its two halves.
		int result = super.hashCode();
		result = 31 * result + AccountID;
		long temp;
		temp = Double.doubleToLongBits(longitude);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(latitude);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
}
