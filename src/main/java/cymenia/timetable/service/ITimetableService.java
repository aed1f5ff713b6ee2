/*
 * Declares one query, findAllTrips, that returns the timetable's trips as a list.
 */
package cymenia.timetable.service;

import java.util.List;

import cymenia.timetable.dto.Trip;

public interface ITimetableService {

	List<Trip> findAllTrips();
}
