// Stand-in for Minecraft 1.20.1 (net.minecraft.network.FriendlyByteBuf): the game's typed codec over a netty
// ByteBuf (varints, UTF-8 strings, positions, UUIDs, NBT, item stacks by item id).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Wraps a netty buffer; the game's class extends ByteBuf itself, so every netty method is called
 * on it directly.
 */
public class FriendlyByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    /** The netty buffer underneath. */
    public ByteBuf unwrap() { return source; }

    @FunctionalInterface public interface Writer<T> extends BiConsumer<FriendlyByteBuf, T> {}
    @FunctionalInterface public interface Reader<T> extends Function<FriendlyByteBuf, T> {}

    // --- plain netty calls the mod makes
    public int readableBytes() { return source.readableBytes(); }
    public boolean release() { return source.release(); }
    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeByte(int v) { source.writeByte(v); return this; }
    public byte readByte() { return source.readByte(); }
    public FriendlyByteBuf writeInt(int v) { source.writeInt(v); return this; }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeFloat(float v) { source.writeFloat(v); return this; }
    public float readFloat() { return source.readFloat(); }

    // --- varints
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }
    public int m_130242_() {
        int value = 0, shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    // --- byte arrays
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }
    public byte[] m_130101_(int maxLength) {
        int n = m_130242_();
        if (n > maxLength) throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed " + maxLength);
        byte[] bytes = new byte[n];
        source.readBytes(bytes);
        return bytes;
    }

    // --- strings (length-prefixed UTF-8)
    public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, MAX_STRING_LENGTH); }
    /**
     * Length errors in this class are IllegalStateException; the game throws netty's
     * EncoderException when writing and DecoderException when reading.
     */
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalStateException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalStateException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        return m_130087_(bytes);
    }
    public String m_130277_() { return m_130136_(MAX_STRING_LENGTH); }
    public String m_130136_(int maxLength) {
        int n = m_130242_();
        if (n > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 3 + ")");
        if (n < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String s = source.toString(source.readerIndex(), n, StandardCharsets.UTF_8);
        source.skipBytes(n);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }
    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }
    public ResourceLocation m_130281_() { return new ResourceLocation(m_130136_(MAX_STRING_LENGTH)); }

    // --- positions, ids, enums
    public FriendlyByteBuf m_130064_(BlockPos pos) { source.writeLong(pos.m_121878_()); return this; }
    public BlockPos m_130135_() { return BlockPos.m_122022_(source.readLong()); }
    public FriendlyByteBuf m_130077_(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }
    public UUID m_130259_() { return new UUID(source.readLong(), source.readLong()); }

    // --- optional values
    public <T> void m_236821_(T value, Writer<T> writer) {
        writeBoolean(value != null);
        if (value != null) writer.accept(this, value);
    }
    public <T> T m_236868_(Reader<T> reader) { return readBoolean() ? reader.apply(this) : null; }

    // --- NBT (type id, empty name, payload; a lone 0 byte for null)
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) {
            source.writeByte(Tag.TAG_END);
            return this;
        }
        // An IOException becomes UncheckedIOException here; the game throws netty's
        // EncoderException when writing.
        try (ByteBufOutputStream out = new ByteBufOutputStream(source)) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            tag.m_6434_(out);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return this;
    }
    /**
     * No byte quota here; the game reads this tag under a 2097152-byte accounter and fails beyond
     * it.
     */
    public CompoundTag m_130260_() {
        try (ByteBufInputStream in = new ByteBufInputStream(source)) {
            byte type = in.readByte();
            if (type == Tag.TAG_END) return null;
            in.readUTF();
            Tag tag = Tag.read(type, in, 0);
            if (!(tag instanceof CompoundTag c)) throw new IOException("Root tag must be a compound tag");
            return c;
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    // --- item stacks: present flag, item id, count, tag
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        if (stack.m_41619_()) {
            writeBoolean(false);
            return this;
        }
        writeBoolean(true);
        // Writes the item's id as a name string; the game writes its numeric registry id as a
        // varint.
        m_130085_(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
        writeByte(stack.m_41613_());
        m_130079_(stack.m_41783_());
        return this;
    }
    public ItemStack m_130267_() {
        if (!readBoolean()) return ItemStack.f_41583_;
        Item item = BuiltInRegistries.f_257033_.m_7745_(m_130281_());
        ItemStack stack = new ItemStack(item, readByte());
        stack.m_41751_(m_130260_());
        return stack;
    }
}
