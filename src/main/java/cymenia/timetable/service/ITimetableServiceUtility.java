/*
 * Declares one accessor through which callers obtain an ITimetableService instance.
 */
package cymenia.timetable.service;

public interface ITimetableServiceUtility {

	ITimetableService getTimetableService();
}
