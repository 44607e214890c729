/*
 * Lets the user pick a date no later than today and hands it back to the launching activity as a
 * result. When the intent sets Is_TO_DATE, the from_date extra becomes the earliest day allowed,
 * so the end of a range cannot fall before its start. Done puts year, month and day strings into
 * the same intent under servicedate and finishes with RESULT_OK.
 */
package com.calvoro.driver.iambob.others;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.utility.MyUtils;

public class MyCustomeDatePicker extends Activity {

    DatePicker datePicker;
    Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customedatepicker);

        Button save = (Button) findViewById(R.id.done);
        Button cancel = (Button) findViewById(R.id.cancel);
        datePicker = (DatePicker) findViewById(R.id.DatePicker01);
        intent = getIntent();
        boolean is_to_date = intent.getBooleanExtra("Is_TO_DATE", false);
        if (is_to_date) {
            String date = intent.getStringExtra("from_date");
            datePicker.setMinDate(MyUtils.convertDateToLong(date));
        }

        datePicker.setMaxDate(System.currentTimeMillis());
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer day = datePicker.getDayOfMonth();
                // DatePicker months are zero-based, so March comes back as 2 and is stored as "3".
                // None of the values is zero-padded.
                Integer month = datePicker.getMonth() + 1;
                Integer year = datePicker.getYear();

                String[] dateP = new String[3];
                dateP[0] = year.toString();
                dateP[1] = month.toString();
                dateP[2] = day.toString();

                // This reuses the launching intent, so its original extras travel back together
                // with the chosen date.
                intent.putExtra("servicedate", dateP);
                
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller sees a cancel and gets no date.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
