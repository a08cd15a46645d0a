/*
 * Pulls length-prefixed byte blobs out of a packed resource file by entry index. After a header of
 * an int, two bytes and a section count, each section begins with a short entry count. Only
 * section 0 is decoded: readValue reads each entry as an unsigned 16-bit length followed by that
 * many bytes. An entry whose index appears in ids is stored at that id's position in the result.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceReader {

	public static byte[][] loadResources(int[] ids, String path) {
		InputStream input = ResourceReader.class.getResourceAsStream(path);
		DataInputStream data = new DataInputStream(input);

		try {
			byte[][] result = new byte[ids.length][];
			data.readInt();
			data.readByte();
			data.readByte();
			short sectionCount = data.readShort();
			int found = 0;

			for (int section = 0; section < sectionCount; ++section) {
				short entryCount = data.readShort();

				for (int entry = 0; entry < entryCount; ++entry) {
					switch (section) {
						case 0:
							byte[] blob = (byte[]) readValue(data, 0, 3);
							int slot;
							// With ids {7, 2}, entry 2 lands in slot 1 and entry 7 in slot 0.
							if ((slot = indexOf(entry, ids)) >= 0) {
								result[slot] = blob;
								++found;
								// stop reading once every requested id has been found
								if (found == ids.length) {
									return result;
								}
							}
							break;

						default:
							break;
					}
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			try {
				data.close();
				input.close();
			} catch (Exception e) {
				;
			}
		}

		// Null comes back both when some ids are not found and when reading fails.
		return null;
	}

	private static int indexOf(int value, int[] values) {
		for (int i = 0; i < values.length; ++i) {
			if (value == values[i]) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * A count of 0 or less means the length is read from the stream as an unsigned short, 0 to
	 * 65535; types 0 to 3 give String, int, short and byte arrays.
	 */
	private static Object readValue(DataInputStream data, int count, int type) throws Exception {
		if (count <= 0) {
			count = data.readShort() & '\uffff';
		}

		if (count < 0) {
			return null;
		} else {
			switch (type) {
				case 0:
					String[] strings = new String[count];

					for (int i = 0; i < count; ++i) {
						strings[i] = data.readUTF();
					}

					return strings;
				case 1:
					int[] ints = new int[count];

					for (int i = 0; i < count; ++i) {
						ints[i] = data.readInt();
					}

					return ints;
				case 2:
					short[] shorts = new short[count];

					for (int i = 0; i < count; ++i) {
						shorts[i] = data.readShort();
					}

					return shorts;
				case 3:
					byte[] bytes = new byte[count];
					int offset = 0;

					while (true) {
						if (offset < count) {
							// read may return fewer bytes than requested, so it loops until count
							// bytes are filled.
							offset += data.read(bytes, offset, count - offset);
							continue;
						}

						return bytes;
					}

				default:
					return null;
			}
		}
	}
}
