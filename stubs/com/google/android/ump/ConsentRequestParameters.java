/* Stand-in for Google UMP consent (com.google.android.ump, not served by any registry): same package, class and member names, only the members the app calls. The consent update succeeds, ads may be requested, and every form is dismissed at once without an error. */
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
