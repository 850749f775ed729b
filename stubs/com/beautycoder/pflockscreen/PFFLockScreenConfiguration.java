// Stand-in for the PFLockScreen library (com.beautycoder.pflockscreen), which no reachable
// registry serves: only the members that LockActivity calls, and the fields its fragment reads.
package com.beautycoder.pflockscreen;

import android.content.Context;

public class PFFLockScreenConfiguration {

    public static final int MODE_CREATE = 0;
    public static final int MODE_AUTH = 1;

    public String title;
    public int codeLength;
    public boolean newCodeValidation;
    public String newCodeValidationTitle;
    public boolean useFingerprint;
    public int mode;

    /** Sets the fields it inherits, and is itself the configuration that it builds. */
    public static class Builder extends PFFLockScreenConfiguration {

        public Builder(Context context) {
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setCodeLength(int codeLength) {
            this.codeLength = codeLength;
            return this;
        }

        public Builder setNewCodeValidation(boolean newCodeValidation) {
            this.newCodeValidation = newCodeValidation;
            return this;
        }

        public Builder setNewCodeValidationTitle(String newCodeValidationTitle) {
            this.newCodeValidationTitle = newCodeValidationTitle;
            return this;
        }

        public Builder setUseFingerprint(boolean useFingerprint) {
            this.useFingerprint = useFingerprint;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public PFFLockScreenConfiguration build() {
            return this;
        }
    }
}
