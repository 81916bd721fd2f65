package jp.pritelix.bts.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Byte level I/O helpers for attachments and datagrams.
 */
public class IOUtility {

	/**
	 * The classes that the streams of BTS carry (its data and envelopes, and the values and
	 * collections of the JDK); a stream that holds any other class is refused.
	 */
	public static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
			"jp.pritelix.bts.data.*;jp.pritelix.bts.network.*;java.lang.*;java.util.*;java.sql.*;!*"); //$NON-NLS-1$

	private IOUtility() {
	}

	/**
	 * Reads the whole content of a file.
	 * @param path file path
	 * @return content
	 * @throws IOException I/O error
	 */
	public static byte[] read(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			return readAll(in);
		} finally {
			// Closed in finally so the file is released even when the read fails.
			in.close();
		}
	}

	/**
	 * Writes the bytes to the file, creating or overwriting it.
	 * @param file file
	 * @param data content
	 * @throws IOException I/O error
	 */
	public static void write(File file, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * Compresses the bytes (gzip).
	 * @param data data
	 * @return compressed data
	 * @throws IOException I/O error
	 */
	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(bytes);
		out.write(data);
		// close() writes the gzip trailer, so the bytes are taken only after it; taken earlier
		// they would not decompress.
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * Decompresses bytes made by compress.
	 * @param data compressed data
	 * @return data
	 * @throws IOException I/O error
	 */
	public static byte[] decompress(byte[] data) throws IOException {
		// Throws IOException at once when the data does not start with a gzip header.
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Serializes an object to bytes.
	 * @param obj serializable object
	 * @return bytes
	 * @throws IOException I/O error
	 */
	public static byte[] toByte(Object obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
		// close() flushes the object stream's buffered data into the byte array before it is read.
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * Deserializes an object of the classes of FILTER; bytes after the object are ignored.
	 * @param data bytes
	 * @return object
	 * @throws IOException I/O error
	 * @throws ClassNotFoundException unknown class
	 */
	public static Object toObject(byte[] data) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		// The filter must be set before the first read; a class outside FILTER is refused with
		// InvalidClassException before an instance of it is made.
		in.setObjectInputFilter(FILTER);
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads to end of stream in 4096-byte chunks; an empty stream gives an empty array.
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		return out.toByteArray();
	}
}
