/*
 * Plain field holder, so JSON with a missing field leaves it 0 or null rather than failing.
 */
package cn.jalnevan.passsync.model.calls;

/**
 * Meta of the password database: its version, its token and the time of its last update. The
 * field names are the JSON names that the cloud and the sync client use.
 */
public class Meta {
    public int db_version;
    public String db_token;
    public long lastUpdate;
}
