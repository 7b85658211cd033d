/*
 * Callbacks a calendar presenter uses to show loading, the calendar or an error.
 */
package se.garvera.play.ui.calendar;

public interface CalendarListView {
    void showLoading();
    void showCalendar();
    void showError(String errorMessage);
}
