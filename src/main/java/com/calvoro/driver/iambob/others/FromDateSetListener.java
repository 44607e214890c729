/*
 * Records a date chosen in a date picker dialog into MyStatus's shared selected year, month and
 * day, then writes it into the start-date field as month-day-year with a trailing space and no
 * zero padding.
 */
package com.calvoro.driver.iambob.others;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class FromDateSetListener implements DatePickerDialog.OnDateSetListener {

   final MyStatus status;

     public FromDateSetListener(MyStatus status){
    this.status = status;
     }

    @Override
    public void onDateSet(DatePicker view, int selectedYear,int selectedMonth, int selectedDay) {

       // DatePicker months run from 0, so the display adds 1: a month index of 0 is written as 1,
       // and a month index of 11 as 12.
       status.setSelectedYear(selectedYear);
      status.setSelectedMonth(selectedMonth);
      status.setSelectedDay(selectedDay);

        status.startDate.setText(new StringBuilder()
                .append(status.getSelectedMonth() + 1).append("-")
                .append(status.getSelectedDay()).append("-")
                .append(status.getSelectedYear()).append(" "));

   }

}
