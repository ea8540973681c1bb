/*
 * Holds two lists of per-player string maps, split into whitelisted and non-whitelisted groups,
 * storing the given list references without copying.
 */
package org.pelrovex.playertime.api;

import java.util.List;
import java.util.Map;

public class OnlinePlayersResponse {
    public List<Map<String, String>> whitelisted;
    public List<Map<String, String>> non_whitelisted;
    
    private OnlinePlayersResponse() {}
    
    public OnlinePlayersResponse(List<Map<String, String>> whitelisted, List<Map<String, String>> non_whitelisted) {
        this.whitelisted = whitelisted;
        this.non_whitelisted = non_whitelisted;
    }
}
