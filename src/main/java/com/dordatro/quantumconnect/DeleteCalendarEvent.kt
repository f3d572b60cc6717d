/*
 * Removes a calendar event through PhoneCalendar using the model's context.
 */
package com.dordatro.quantumconnect

suspend fun deleteCalendarEvent(model: DeskViewModel, event: CalEvent) {
    PhoneCalendar.delete(model.context, event)
}
