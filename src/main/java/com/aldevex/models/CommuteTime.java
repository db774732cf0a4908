/*
 * Holds one commute destination, with its name, address and coordinates, plus travel settings. The
 * settings default to duration 15, CommuteType.DRIVE, arrival time 9, no rush hour and active.
 * equals and hashCode cover all nine fields.
 */
package com.aldevex.models;

import com.aldevex.constants.CommuteType;

import java.io.Serializable;

public class CommuteTime implements Serializable {
	private String name;
	private String address;
	private double latitude;
	private double longitude;
	private int duration = 15;
	private CommuteType commuteType = CommuteType.DRIVE;
	private int arrivalTime = 9;
	private boolean rushHour = false;
	private boolean active = true;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public CommuteType getCommuteType() {
		return commuteType;
	}

	public void setCommuteType(CommuteType commuteType) {
		this.commuteType = commuteType;
	}

	public int getArrivalTime() {
		return arrivalTime;
	}

	public void setArrivalTime(int arrivalTime) {
		this.arrivalTime = arrivalTime;
	}

	public boolean isRushHour() {
		return rushHour;
	}

	public void setRushHour(boolean rushHour) {
		this.rushHour = rushHour;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CommuteTime that = (CommuteTime) o;

		if (active != that.active) return false;
		if (arrivalTime != that.arrivalTime) return false;
		if (duration != that.duration) return false;
		// Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, which agrees with the
		// doubleToLongBits hashing below.
		if (Double.compare(that.latitude, latitude) != 0) return false;
		if (Double.compare(that.longitude, longitude) != 0) return false;
		if (rushHour != that.rushHour) return false;
		if (!address.equals(that.address)) return false;
		if (commuteType != that.commuteType) return false;
		if (!name.equals(that.name)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result;
		long temp;
		// Also dereferences name, address and commuteType, so all three must be non-null; changing
		// any field while an instance sits in a hash set or map key breaks lookups.
		result = name.hashCode();
		result = 31 * result + address.hashCode();
		temp = Double.doubleToLongBits(latitude);
		// Folds the 64-bit pattern into an int by XOR-ing its high and low 32 bits.
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(longitude);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + duration;
		result = 31 * result + commuteType.hashCode();
		result = 31 * result + arrivalTime;
		result = 31 * result + (rushHour ? 1 : 0);
		result = 31 * result + (active ? 1 : 0);
		return result;
	}
}
