package org.pelrovex.playertime;

import org.junit.jupiter.api.Test;

/** The README's feed (the build points the tests at it) holds a newer version than the mod's. */
class UpdateNewerFeedTest {
    @Test
    void newerFeedWarnsWithVersionAndLink() throws Exception {
        TestHost.start(false, null, null);
        // The check runs apart from start, so each line is waited for.
        TestHost.awaitOutput("[在线时间] 最新版本: 1.1.0");
        TestHost.awaitOutput("[在线时间] 下载链接: http://localhost/player-time/releases/1.1.0");
    }
}
