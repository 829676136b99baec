/*
 * Holds the announcement reply, with the have_announce key mapped to haveAnnounce and announce
 * read by its own name. equals and hashCode cover both fields, and toString prints them.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class AnnounceResponse {
    /**
     * Announcement Response
     */

    public String announce;
    @SerializedName("have_announce")
    public boolean haveAnnounce;

    @Override
    public boolean equals(Object other) {
        if (super.equals(other)) {
            return true;
        } else if (!(other instanceof AnnounceResponse)) {
            return false;
        } else {
            AnnounceResponse that = (AnnounceResponse)other;
            // Null announce strings compare equal to each other.
            return Intrinsics.areEqual(this.announce, that.announce) && this.haveAnnounce == that.haveAnnounce;
        }
    }

    @Override
    public int hashCode() {
        int announceHash = this.announce != null ? this.announce.hashCode() : 0;
        // The boolean counts as 1 or 0 in the hash.
        int haveHash = this.haveAnnounce ? 1 : 0;
        return announceHash * 31 + haveHash;
    }

    @Override
    public String toString() {
        return "AnnounceResponse(announce=" + this.announce + ", have_announce=" + this.haveAnnounce + ")";
    }
}
