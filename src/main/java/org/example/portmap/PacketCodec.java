package org.example.portmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.joml.Vector3f;

public final class PacketCodec {
	
	/**
	 * Static helpers and nested types only; never instantiated.
	 */
	private PacketCodec() {}

	/**
	 * Builds one packet's body into a byte array. The packet type is the first
	 * byte; calling a {@code write*} method appends one field in order.
	 * Retrieve the result with {@link #toFramedBytes()}, which prepends the
	 * length prefix and returns a copy ready to send.
	 */
	public static class PacketWriter {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
		private final DataOutputStream out = new DataOutputStream(bytes);

		/**
		 * The type byte always comes first, and only its low 8 bits are kept.
		 */
		public PacketWriter(int type) {
			writeByte(type);
		}

		public PacketWriter writeByte(int value) {
			try {
				// ByteArrayOutputStream cannot fail, so the catch only satisfies the checked
				// signature.
				out.writeByte(value);
				return this;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		public PacketWriter writeShort(int value) {
			try {
				out.writeShort(value);
				return this;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		public PacketWriter writeInt(int value) {
			try {
				out.writeInt(value);
				return this;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		public PacketWriter writeLong(long value) {
			try {
				out.writeLong(value);
				return this;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		public PacketWriter writeFloat(float value) {
			try {
				out.writeFloat(value);
				return this;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		/**
		 * Writes x, y, z, 12 bytes in all.
		 */
		public PacketWriter writeVector3f(Vector3f v) {
			return writeFloat(v.x).writeFloat(v.y).writeFloat(v.z);
		}

		public PacketWriter writeVector(Vector3f v) {
			return writeVector3f(v);
		}

		public PacketWriter writeBoolean(boolean value) {
			return writeByte(value ? 1 : 0);
		}

		public PacketWriter writeUtf(String text) {
			try {
				// A 2-byte length plus modified UTF-8. Text encoding past 65535 bytes throws,
				// wrapped unchecked.
				out.writeUTF(text);
				return this;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		public PacketWriter writeString(String text) {
			return writeUtf(text);
		}

		/** A text past the 64 KiB of one utf field (a shared map's file), as [short n]{[utf part]}. */
		public PacketWriter writeText(String text) {
			int parts = (text.length() + 16_383) / 16_384;
			writeShort(parts);
			for (int i = 0; i < parts; i++) writeUtf(text.substring(i * 16_384, Math.min(text.length(), (i + 1) * 16_384)));
			return this;
		}

		/** The body with its four-byte length prefix prepended, ready to send. */
		public byte[] toFramedBytes() {
			// The prefix counts the type byte but not itself. For a type plus one int, the prefix
			// is 00 00 00 05 and 9 bytes go out.
			byte[] payload = bytes.toByteArray();
			byte[] framed = new byte[payload.length + 4];
			int n = payload.length;
			framed[0] = (byte) (n >>> 24);
			framed[1] = (byte) (n >>> 16);
			framed[2] = (byte) (n >>> 8);
			framed[3] = (byte) n;
			System.arraycopy(payload, 0, framed, 4, n);
			return framed;
		}
	}

	/**
	 * Reads the typed fields back out of one packet's body
	 * (the inverse of {@link PacketWriter}). {@link #type} holds the packet
	 * type byte already consumed; the remaining fields are read in the order
	 * they were written. {@link #readVector3fInto} fills an existing vector in place.
	 */
	public static class PacketReader {
		private final DataInputStream in;
		public final int type;

		public PacketReader(byte[] data) {
			this.in = new DataInputStream(new ByteArrayInputStream(data));
			// Expects a body without the length prefix. An empty array throws here. The type is
			// signed, so types 128–255 read back negative.
			this.type = readByte();
		}

		public int readByte() {
			try {
				return in.readByte();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		public int readUnsignedByte() {
			return readByte() & 0xFF;
		}

		/**
		 * Signed, so a value such as 40000 written by writeShort reads back as -25536.
		 */
		public int readShort() {
			try {
				return in.readShort();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		public int readInt() {
			try {
				return in.readInt();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		public long readLong() {
			try {
				return in.readLong();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		public float readFloat() {
			try {
				return in.readFloat();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		public Vector3f readVector3fInto(Vector3f v) {
			// Java evaluates arguments left to right, keeping the x, y, z order. Returns v itself,
			// not a copy.
			return v.set(readFloat(), readFloat(), readFloat());
		}

		public Vector3f readVector3f() {
			return new Vector3f(readFloat(), readFloat(), readFloat());
		}

		public boolean readBoolean() {
			return readByte() != 0;
		}

		public String readUtf() {
			try {
				return in.readUTF();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		public String readString() {
			return readUtf();
		}

		/** A text written by writeText. */
		public String readText() {
			StringBuilder text = new StringBuilder();
			for (int n = readShort(); n > 0; n--) text.append(readUtf());
			return text.toString();
		}

		public Vector3f readVector() {
			return readVector3f();
		}

		public Vector3f readVector(Vector3f v) {
			return readVector3fInto(v);
		}

		public boolean hasMore() {
			return hasRemaining();
		}

		public boolean hasRemaining() {
			try {
				// For a byte array stream this is the exact count left. Reading past the end
				// throws unchecked.
				return in.available() > 0;
			} catch (IOException e) {
				return false;
			}
		}
	}
}
