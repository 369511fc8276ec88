package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Stand-in for Minecraft's NbtIo: a gzip stream holding one named root compound. */
public final class NbtIo {
    private NbtIo() {
    }

    /** readCompressed */
    public static CompoundTag m_128939_(InputStream input) throws IOException {
        DataInputStream data = new DataInputStream(new GZIPInputStream(input));
        if (data.readByte() != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag");
        }
        data.readUTF();
        return CompoundTag.readPayload(data);
    }

    /** writeCompressed */
    public static void m_128947_(CompoundTag root, OutputStream output) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(output);
        DataOutputStream data = new DataOutputStream(gzip);
        data.writeByte(Tag.TAG_COMPOUND);
        data.writeUTF("");
        root.write(data);
        data.flush();
        // Finishes the gzip data but leaves the caller's stream open, whereas Minecraft's
        // writeCompressed closes it.
        gzip.finish();
    }
}
