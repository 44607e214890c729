/*
 * Records a date chosen in a date picker dialog into the same selected year, month and day fields
 * of MyStatus that the start-date listener uses, so whichever listener ran last owns them. It then
 * writes that date into the end-date field as month-day-year with a trailing space.
 */
package com.calvoro.driver.iambob.others;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class ToDateSetListener implements DatePickerDialog.OnDateSetListener {

        final MyStatus status;

        public ToDateSetListener(MyStatus status){
             this.status = status;
           }

     @Override
     public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {

        status.setSelectedYear(selectedYear);
        status.setSelectedMonth(selectedMonth);
        status.setSelectedDay(selectedDay);

          // The zero-based month from the picker is shifted by 1 for display, and day and month
          // are not padded, so a month index of 2 shows as 3.
          status.endDate.setText(new StringBuilder()
                       .append(status.getSelectedMonth() + 1).append("-")
                       .append(status.getSelectedDay()).append("-")
                       .append(status.getSelectedYear()).append(" "));
                          }

 }
