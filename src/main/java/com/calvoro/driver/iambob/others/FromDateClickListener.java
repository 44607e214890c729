/*
 * Opens MyStatus's start-date picker by calling its showDialog with id 200, which equals
 * MyStatus's FROM_DATE request code.
 */
package com.calvoro.driver.iambob.others;

import android.view.View;

class FromDateClickListener implements View.OnClickListener {

    final MyStatus status;

   public FromDateClickListener(MyStatus status){
      this.status = status;
   }
  
  @Override
  public void onClick(View v) {
     status.showDialog(200);
    }
}
