// Stand-in for Play services' com.google.android.gms.auth.api.credentials.HintRequest.
package com.google.android.gms.auth.api.credentials;

public class HintRequest {
    private HintRequest() {
    }

    public static final class Builder {
        /**
         * The flag is dropped here, unlike Play services, where the built HintRequest carries it
         * into the hint picker.
         */
        public Builder setPhoneNumberIdentifierSupported(boolean phoneNumberIdentifierSupported) {
            return this;
        }

        public HintRequest build() {
            return new HintRequest();
        }
    }
}
