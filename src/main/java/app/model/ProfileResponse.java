/*
 * Holds the user-profile reply. Without SerializedName, Gson fills each field only from a JSON key
 * that matches its name exactly, such as user_id or photoURL. equals compares all six fields, with
 * null strings equal to each other, and hashCode combines them in the same order so equal objects
 * hash alike.
 */
package app.model;

import kotlin.jvm.internal.Intrinsics;

public final class ProfileResponse {
    /**
     * User Profile Response
     */

    public boolean success;
    public String user_id;
    public String displayName;
    public String loginName;
    public String mail;
    public String photoURL;

    @Override
    public boolean equals(Object other) {
        if (super.equals(other)) {
            return true;
        } else if (!(other instanceof ProfileResponse)) {
            return false;
        } else {
            ProfileResponse that = (ProfileResponse)other;
            // Identity short-circuits first; then the boolean and each string are compared, with
            // areEqual treating two nulls as equal.
            return this.success == that.success && Intrinsics.areEqual(this.user_id, that.user_id) && Intrinsics.areEqual(this.displayName, that.displayName) && Intrinsics.areEqual(this.loginName, that.loginName) && Intrinsics.areEqual(this.mail, that.mail) && Intrinsics.areEqual(this.photoURL, that.photoURL);
        }
    }

    @Override
    public int hashCode() {
        // The boolean counts as 1 or 0, and a null string as 0.
        int successHash = this.success ? 1 : 0;
        int userIdHash = this.user_id != null ? this.user_id.hashCode() : 0;
        int displayNameHash = this.displayName != null ? this.displayName.hashCode() : 0;
        int loginNameHash = this.loginName != null ? this.loginName.hashCode() : 0;
        int mailHash = this.mail != null ? this.mail.hashCode() : 0;
        int photoHash = this.photoURL != null ? this.photoURL.hashCode() : 0;
        // Each step multiplies the total by 31 before adding the next field, so order matters.
        return ((((successHash * 31 + userIdHash) * 31 + displayNameHash) * 31 + loginNameHash) * 31 + mailHash) * 31 + photoHash;
    }

    @Override
    public String toString() {
        // Prints every field, including the mail address.
        return "ProfileResponse(success=" + this.success + ", user_id=" + this.user_id + ", displayName=" + this.displayName + ", loginName=" + this.loginName + ", mail=" + this.mail + ", photoURL=" + this.photoURL + ")";
    }
}
