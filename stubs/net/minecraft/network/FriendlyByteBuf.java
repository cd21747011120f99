// Stand-in for Minecraft 1.21.1's FriendlyByteBuf: the packet reads and writes used here, over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class FriendlyByteBuf {

    private final ByteBuf mSource;

    public FriendlyByteBuf(ByteBuf source) {
        mSource = source;
    }

    public void writeBoolean(boolean value) {
        mSource.writeBoolean(value);
    }

    public boolean readBoolean() {
        return mSource.readBoolean();
    }

    public void writeLong(long value) {
        mSource.writeLong(value);
    }

    public long readLong() {
        return mSource.readLong();
    }

    /** A VarInt length, then the bytes. */
    public void writeByteArray(byte[] bytes) {
        int length = bytes.length;
        while ((length & ~0x7F) != 0) {
            mSource.writeByte(length & 0x7F | 0x80);
            length >>>= 7;
        }
        mSource.writeByte(length);
        mSource.writeBytes(bytes);
    }

    /**
     * No length limit in this stub; Minecraft's readByteArray() throws when the length exceeds the
     * readable bytes.
     */
    public byte[] readByteArray() {
        int length = 0;
        for (int shift = 0; ; shift += 7) {
            byte part = mSource.readByte();
            length |= (part & 0x7F) << shift;
            if ((part & 0x80) == 0) {
                break;
            }
            if (shift >= 28) {
                throw new IllegalStateException("VarInt too big");
            }
        }
        byte[] bytes = new byte[length];
        mSource.readBytes(bytes);
        return bytes;
    }
}
