/*
 * Gives the update check a feed whose first item is 1.0 and whose later item is 2.0.0, and expects
 * the up-to-date message and no new-version message.
 */
package org.pelrovex.playertime;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class UpdateCurrentFeedTest {
    @Test
    void firstItemEqualToTheModIsUpToDate() throws Exception {
        TestHost.startWithFeed("<rss><channel><item><title>1.0</title><link>a</link></item>"
                + "<item><title>2.0.0</title><link>b</link></item></channel></rss>");
        TestHost.awaitOutput("[在线时间] 当前已是最新版本。");
        assertFalse(TestHost.output().contains("发现新版本"));
    }
}
