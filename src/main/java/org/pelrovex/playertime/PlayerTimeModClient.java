/*
 * Client entry point whose only work is logging that client initialization has finished.
 */
package org.pelrovex.playertime;

import net.fabricmc.api.ClientModInitializer;

/**
 * 客户端Mod初始化类，仅用于客户端初始化逻辑
 */
public class PlayerTimeModClient implements ClientModInitializer {
    
    @Override
    public void onInitializeClient() {
        PlayerTimeMod.LOGGER.info("[在线时间] 客户端初始化完成");
    }
}
