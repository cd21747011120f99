// Stand-in for Minecraft 1.21.1's Language, as on a dedicated server: no translations are loaded.
package net.minecraft.locale;

public class Language {

    private static final Language INSTANCE = new Language();

    public static Language getInstance() {
        return INSTANCE;
    }

    /** With no translations loaded a key is its own text. */
    public String getOrDefault(String key) {
        return key;
    }
}
