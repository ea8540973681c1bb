/*
 * Bundles one player's name and uuid with playtime over all time, the last 30 days and the last 7
 * days, each kept both as raw seconds and as a preformatted string.
 */
package org.pelrovex.playertime.api;

public class PlayerStatsResponse {
    public String playerName;
    public String uuid;
    public long totalTimeSeconds;
    public String totalTimeFormatted;
    public long last30DaysSeconds;
    public String last30DaysFormatted;
    public long last7DaysSeconds;
    public String last7DaysFormatted;
    
    /**
     * Only code inside this class or reflection can call this constructor, and it leaves every
     * field at null or zero.
     */
    private PlayerStatsResponse() {}

    public PlayerStatsResponse(String playerName, String uuid, long totalTimeSeconds, String totalTimeFormatted,
                             long last30DaysSeconds, String last30DaysFormatted, long last7DaysSeconds, String last7DaysFormatted) {
        this.playerName = playerName;
        this.uuid = uuid;
        this.totalTimeSeconds = totalTimeSeconds;
        this.totalTimeFormatted = totalTimeFormatted;
        this.last30DaysSeconds = last30DaysSeconds;
        this.last30DaysFormatted = last30DaysFormatted;
        this.last7DaysSeconds = last7DaysSeconds;
        this.last7DaysFormatted = last7DaysFormatted;
    }
}
