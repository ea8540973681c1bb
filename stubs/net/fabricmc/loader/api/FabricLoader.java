/*
 * Stand-in for Fabric Loader's FabricLoader: the launcher sets the environment (SERVER by default)
 * and the game dir; the mods are the fabric.mod.json files on the classpath.
 */
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;

public class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private EnvType environmentType = EnvType.SERVER;
    private Path gameDir = Path.of("run").toAbsolutePath();
    private List<ModContainer> mods;

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Fabric Loader has no such method; there the loader finds the side and game dir itself.
     */
    public void setup(EnvType environmentType, Path gameDir) {
        this.environmentType = environmentType;
        this.gameDir = gameDir.toAbsolutePath();
    }

    public EnvType getEnvironmentType() {
        return environmentType;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public synchronized List<ModContainer> getAllMods() {
        if (mods == null) {
            try {
                mods = new ArrayList<>();
                for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                    mods.add(new ModContainer(url));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return mods;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return getAllMods().stream().filter(mod -> mod.getId().equals(id)).findFirst();
    }

    /** Creates each mod's entrypoints of that key, in the order fabric.mod.json lists them. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (ModContainer mod : getAllMods()) {
            for (String className : mod.getEntrypoints(key)) {
                try {
                    // Only class names with a no-argument constructor work here; Fabric Loader
                    // also accepts method and field references.
                    entrypoints.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + className, e);
                }
            }
        }
        return entrypoints;
    }
}
