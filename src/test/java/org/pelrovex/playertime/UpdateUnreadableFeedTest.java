/*
 * Points the update check at a deleted feed file and expects the read failure to be logged while a
 * world still opens and onlineTime still answers.
 */
package org.pelrovex.playertime;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import org.junit.jupiter.api.Test;

class UpdateUnreadableFeedTest {
    @Test
    void missingFeedIsLoggedAndTheServerRuns() throws Exception {
        Launcher launcher = TestHost.startWithFeed(null);
        TestHost.awaitOutput("[在线时间] 更新检查失败: 网络或文件读取错误");
        launcher.openWorld("world", "world");
        String chat = TestHost.run(launcher, "join Alice", "as Alice onlineTime");
        launcher.closeWorld();
        assertTrue(chat.contains("[Alice] ===== 玩家在线时间"), chat);
    }
}
