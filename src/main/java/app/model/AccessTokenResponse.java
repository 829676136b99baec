/*
 * Holds the token endpoint's JSON reply, with SerializedName mapping the snake_case keys to
 * fields; CloudDriver reads the access and refresh tokens and expiresIn. equals and hashCode
 * compare and combine all four fields, and toString lists them.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class AccessTokenResponse {
    /**
     * Token Response
     */

    @SerializedName("access_token")
    public String accessToken;
    @SerializedName("refresh_token")
    public String refreshToken;
    /**
     * Seconds until expiry, since CloudDriver multiplies it by 1000; a reply without the key
     * leaves it 0.
     */
    @SerializedName("expires_in")
    public long expiresIn;
    @SerializedName("token_type")
    public String tokenType;

    public final String getRefreshToken() {
        return refreshToken;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    /**
     * super.equals is identity; Intrinsics.areEqual compares two possibly null strings, and two
     * nulls are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (super.equals(other)) {
            return true;
        } else if (!(other instanceof AccessTokenResponse)) {
            return false;
        } else {
            AccessTokenResponse that = (AccessTokenResponse)other;
            return Intrinsics.areEqual(this.accessToken, that.accessToken) && this.expiresIn == that.expiresIn && Intrinsics.areEqual(this.tokenType, that.tokenType) && Intrinsics.areEqual(this.refreshToken, that.refreshToken);
        }
    }

    @Override
    public int hashCode() {
        int accessHash = this.accessToken != null ? this.accessToken.hashCode() : 0;
        // Folds the long's high 32 bits into the low 32 by XOR, as Long.hashCode does.
        int expiresHash = (int)(this.expiresIn ^ this.expiresIn >>> 32);
        int typeHash = this.tokenType != null ? this.tokenType.hashCode() : 0;
        int refreshHash = this.refreshToken != null ? this.refreshToken.hashCode() : 0;
        // Combines the fields by multiplying by 31 in a fixed order, so objects equal under equals
        // get the same hash.
        return ((accessHash * 31 + expiresHash) * 31 + typeHash) * 31 + refreshHash;
    }

    @Override
    public String toString() {
        // The output contains both tokens as plain text.
        return "AccessTokenResponse(access_token=" + this.accessToken + ", expires_in=" + this.expiresIn + ", token_type=" + this.tokenType + ", refresh_token=" + this.refreshToken + ")";
    }

    public final long getExpiresIn() {
        return expiresIn;
    }
}
