/*
 * Carries a total player count with whitelisted and non-whitelisted counts, stored exactly as
 * passed with no check that they add up.
 */
package org.pelrovex.playertime.api;

public class PlayerCountResponse {
    public int total;
    public int whitelisted;
    public int non_whitelisted;
    
    private PlayerCountResponse() {}
    
    public PlayerCountResponse(int total, int whitelisted, int non_whitelisted) {
        this.total = total;
        this.whitelisted = whitelisted;
        this.non_whitelisted = non_whitelisted;
    }
}
