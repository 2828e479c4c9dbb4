// Stand-in for Google's User Messaging Platform (com.google.android.ump): an error from a consent form.
package com.google.android.ump;

public class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
