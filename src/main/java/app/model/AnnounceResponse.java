package app.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

/**
 * Announcement result. haveAnnounce marks whether announce carries a message.
 */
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
            AnnounceResponse annc = (AnnounceResponse)other;
            return Intrinsics.areEqual(this.announce, annc.announce) && this.haveAnnounce == annc.haveAnnounce;
        }
    }

    @Override
    public int hashCode() {
        int annchash = this.announce != null ? this.announce.hashCode() : 0;
        boolean annchavehash = this.haveAnnounce;
        // true hashes to 1, false to 0.
        int haveHash = annchavehash ? 1 : (annchavehash ? 1 : 0);
        // Uses the same two fields as equals, so equal objects hash alike.
        return annchash * 31 + haveHash;
    }

    @Override
    public String toString() {
        return "AnnounceResponse(announce=" + this.announce + ", have_announce=" + this.haveAnnounce + ")";
    }
}
