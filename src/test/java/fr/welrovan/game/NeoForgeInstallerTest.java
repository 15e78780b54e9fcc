/*
 * Tests where NeoForgeInstaller.addMods puts the mods folder flag. If the version JSON has an
 * arguments.game array, the flag is appended to a copy of that JSON and the game argument list is
 * left alone. If the JSON has only minecraftArguments, the flag is added to the game argument
 * list.
 */
package fr.welrovan.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NeoForgeInstallerTest {

    @Test
    void modsFolderGoesToVersionOrGameArguments() {
        Path mods = Path.of("/jeu/mods-cache/neoforge-1.21.1");
        InstalledVersion modern = version("{\"arguments\":{\"game\":[\"--launchTarget\",\"forgeclient\"]}}");
        List<String> gameArgs = new ArrayList<>();
        // The result is a new InstalledVersion; the check on modern below shows that the input
        // JSON keeps its two elements.
        InstalledVersion withMods = NeoForgeInstaller.addMods(modern, mods, gameArgs);
        assertEquals("[\"--launchTarget\",\"forgeclient\",\"--fml.modFolders\",\"" + mods + "\"]",
                withMods.json.getAsJsonObject("arguments").getAsJsonArray("game").toString());
        // Nothing goes to gameArgs when the JSON already carries the arguments.
        assertEquals(List.of(), gameArgs);
        assertEquals(2, modern.json.getAsJsonObject("arguments").getAsJsonArray("game").size());

        // The same list is reused, so it must now hold exactly the two new items.
        NeoForgeInstaller.addMods(version("{\"minecraftArguments\":\"--username x\"}"), mods, gameArgs);
        assertEquals(List.of("--fml.modFolders", mods.toString()), gameArgs);
    }

    /**
     * Only the JSON matters here; the other fields are filled with fixed values or null.
     */
    private static InstalledVersion version(String json) {
        return new InstalledVersion("1.21.1", JsonParser.parseString(json).getAsJsonObject(), List.of(),
                null, Path.of("/jeu/libraries"), null, "17", null);
    }
}
