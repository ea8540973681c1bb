/*
 * Gathers one server status snapshot: server details, memory and disk figures, uptime, processor
 * count and two whitelist flags, all held in public mutable fields.
 */
package org.pelrovex.playertime.api;

import java.util.List;

public class ServerStatusResponse {
    /**
     * The three nested groups start as empty non-null objects, so callers can set their fields
     * directly without creating them first.
     */
    public ServerInfo server = new ServerInfo();
    public MemoryStats memory = new MemoryStats();
    public DiskStats disk = new DiskStats();
    public long uptime;
    public String uptime_formatted;
    public int available_processors;
    public boolean serverWhitelistEnabled;
    public boolean configWhitelistOnly;

    public static class ServerInfo {
        public String version;
        public String motd;
        public int player_count;
        public int max_players;
        public double average_tick_time_ms;
        /**
         * Unlike the nested objects above, this list starts as null until something assigns it.
         */
        public List<Double> recent_tick_samples_ms;
    }

    public static class MemoryStats {
        public long max;
        public long total;
        public long used;
        public long free;
        public double usage_percentage;
    }

    public static class DiskStats {
        public long total;
        public long free;
        public long usable;
        public double usage_percentage;
    }
}
