/*
 * Holds the eligibility reply: a flag and an expiry kept as the raw string. equals and hashCode
 * use both fields, and toString prints them.
 */
package app.model;

import kotlin.jvm.internal.Intrinsics;

public final class ValidateResponse {
    /**
     * User Validation Check Response
     */

    public boolean eligible;
    public String expires;

    /**
     * CloudDriver's validateUser returns this object, and this getter reads its flag.
     */
    public final boolean isEligible() {
        return eligible;
    }

    @Override
    public boolean equals(Object other) {
        if (super.equals(other)) {
            return true;
        } else if (!(other instanceof ValidateResponse)) {
            return false;
        } else {
            ValidateResponse that = (ValidateResponse)other;
            return this.eligible == that.eligible && Intrinsics.areEqual(this.expires, that.expires);
        }
    }

    @Override
    public int hashCode() {
        int eligibleHash = this.eligible ? 1 : 0;
        // Eligible true gives 31 plus the expiry string's hash; a null expiry adds 0.
        return eligibleHash * 31 + (this.expires != null ? this.expires.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ValidateResponse(eligible=" + this.eligible + ", expires=" + this.expires + ")";
    }
}
