package com.calvoro.driver.iambob.utility;

import android.util.Patterns;
import android.widget.EditText;

/**
 * Field checks that show their failure on the field itself.
 */
public class Validation {

    /**
     * True for a well-formed address (surrounding spaces ignored). An empty field passes only
     * when the field is not required. On failure the field shows an error; on success any old
     * error is cleared.
     */
    public static boolean isEmailAddress(EditText editText, boolean required) {
        String text = editText.getText().toString().trim();
        editText.setError(null);
        if (text.length() == 0) {
            if (required) {
                editText.setError("Required");
                return false;
            }
            return true;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
            editText.setError("Invalid Email Address");
            return false;
        }
        return true;
    }
}
