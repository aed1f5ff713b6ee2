/*
 * An immutable timetabled train run: its number and its ordered sections, built only through the
 * static factory, with a toString that shows just the number.
 */
package cymenia.timetable.dto;

import java.util.List;

/**
 * A timetabled train run: its number and its sections.
 */
public class Trip {

	public static Trip create(String number, List<TripSection> tripSections) {
		return new Trip(number, tripSections);
	}

	private Trip(String number, List<TripSection> tripSections) {
		this.number = number;
		// List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
		// reach the trip; a null list or null element throws NullPointerException here.
		this.tripSections = List.copyOf(tripSections);
	}

	public String getNumber() {
		return this.number;
	}

	public List<TripSection> getTripSections() {
		return this.tripSections;
	}

	@Override
	public String toString() {
		return "Trip " + this.number;
	}

	private final String number;
	private final List<TripSection> tripSections;
}
