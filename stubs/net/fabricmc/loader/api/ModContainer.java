/* Stand-in for Fabric Loader's ModContainer: a mod read from its fabric.mod.json on the classpath. */
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public class ModContainer {
    private final JsonObject json;
    private final Path root;

    ModContainer(URL modJson) throws IOException {
        try (Reader reader = new InputStreamReader(modJson.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        try {
            root = Path.of(modJson.toURI()).getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    public String getId() {
        return json.get("id").getAsString();
    }

    public ModMetadata getMetadata() {
        String version = json.get("version").getAsString();
        // Metadata here holds only the version; Fabric Loader's also gives the id, name, authors
        // and more.
        return () -> () -> version;
    }

    public Optional<Path> findPath(String file) {
        return Optional.of(root.resolve(file)).filter(Files::exists);
    }

    List<String> getEntrypoints(String key) {
        List<String> classNames = new ArrayList<>();
        JsonObject entrypoints = json.getAsJsonObject("entrypoints");
        if (entrypoints != null && entrypoints.has(key)) {
            entrypoints.getAsJsonArray(key).forEach(entry -> classNames.add(entry.getAsString()));
        }
        return classNames;
    }
}
