/*
 * A client-only Mod Menu hook that builds a fresh config screen from PlayerTimeMod.getConfig()
 * each time the screen is opened.
 */
package org.pelrovex.playertime;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class ModMenuIntegration implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> ClothConfigScreen.create(parent, PlayerTimeMod.getConfig());
    }
}
