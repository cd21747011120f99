// Stand-in for Minecraft 1.21.1's Component: literal text only.
package net.minecraft.network.chat;

public final class Component {

    private final String mText;

    private Component(String text) {
        mText = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public String getString() {
        return mText;
    }
}
