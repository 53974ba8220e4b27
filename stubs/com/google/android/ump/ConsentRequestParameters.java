// Stand-in for Google User Messaging Platform (UMP, an AAR) (not on Maven Central): only the members this app calls.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
