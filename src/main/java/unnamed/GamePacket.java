/*
 * Decodes game-round messages from the delimited byte fields that NetworkConnection supplies and
 * hands the parsed values to the client's Account profile. One message type starts a round and
 * switches the canvas to the profile window; three others report an outcome, an action and the end
 * of a round, and are ignored unless the client is busy. Repeated records are read as a count
 * field followed by that many fields, each split on byte value 125 into sub-fields. Any other type
 * goes to the base Packet dispatch.
 */
package unnamed;

public final class GamePacket extends Packet {

	public GamePacket(GameClient client) {
		super(client);
	}

	/**
	 * Fields are read strictly in order through a running index, so every offset after a record
	 * list depends on the counts before it; a count that overruns the fields stops dispatch
	 * through readCount's exception.
	 */
	public final void dispatch() {
		if (this.messageType == 983297) {
			int index = 0;
			int int0 = UiUtils.parseIntBytes(this.fields[index++]);
			int int1 = UiUtils.parseIntBytes(this.fields[index++]);
			long long2 = UiUtils.parseLongBytes(this.fields[index++]);
			long long3 = UiUtils.parseLongBytes(this.fields[index++]);
			int int4 = UiUtils.parseIntBytes(this.fields[index++]);
			byte[] bytes5 = this.fields[index++];
			byte[] bytes6 = this.fields[index++];
			byte[] bytes7 = this.fields[index++];
			byte[] bytes8 = this.fields[index++];
			byte[] bytes9 = this.fields[index++];
			byte[] bytes10 = this.fields[index++];
			byte[] bytes11 = this.fields[index++];
			int int12 = UiUtils.parseIntBytes(this.fields[index++]);
			int int13 = UiUtils.parseIntBytes(this.fields[index++]);
			int int14 = UiUtils.parseIntBytes(this.fields[index++]);
			// field 15 is skipped
			index++;
			int int16 = UiUtils.parseIntBytes(this.fields[index++]);
			UiUtils.parseIntBytes(this.fields[index++]);
			String text18 = UiUtils.unescapeString(new String(this.fields[index++]));

			// Each of the following entryCount fields holds one entry; sub-fields 0 to 15 are read
			// outside any try, so an entry shorter than that throws out of dispatch.
			int entryCount = this.readCount(index++);
			long[] entryIds = new long[entryCount];
			String[] entryNames = new String[entryCount];
			int[] entryInt2 = new int[entryCount];
			int[] entryInt3 = new int[entryCount];
			int[] entryInt4 = new int[entryCount];
			int[] entryInt5 = new int[entryCount];
			long[] entryLong6 = new long[entryCount];
			long[] entryLong7 = new long[entryCount];
			long[] entryLong8 = new long[entryCount];
			String[] entryText9 = new String[entryCount];
			int[] entryInt10 = new int[entryCount];
			long[] entryLong11 = new long[entryCount];
			byte[][] entryBytes12 = new byte[entryCount][];
			byte[][] entryBytes13 = new byte[entryCount][];
			int[] entryInt14 = new int[entryCount];
			int[] entryInt15 = new int[entryCount];
			String[] entryResourceTexts = new String[entryCount];

			for (int entry = 0; entry < entryCount; entry++) {
				byte[][] parts = UiUtils.splitBytes(this.fields[index++], (byte) 125);
				entryIds[entry] = UiUtils.parseLongBytes(parts[0]);
				entryNames[entry] = UiUtils.unescapeString(new String(parts[1]));
				entryInt2[entry] = UiUtils.parseIntBytes(parts[2]);
				entryInt3[entry] = UiUtils.parseIntBytes(parts[3]);
				entryInt4[entry] = UiUtils.parseIntBytes(parts[4]);
				entryInt5[entry] = UiUtils.parseIntBytes(parts[5]);
				entryLong6[entry] = UiUtils.parseLongBytes(parts[6]);
				entryLong7[entry] = UiUtils.parseLongBytes(parts[7]);
				entryLong8[entry] = UiUtils.parseLongBytes(parts[8]);
				entryText9[entry] = UiUtils.unescapeString(new String(parts[9]));
				entryInt10[entry] = UiUtils.parseIntBytes(parts[10]);
				entryLong11[entry] = UiUtils.parseLongBytes(parts[11]);
				entryBytes12[entry] = parts[12];
				entryBytes13[entry] = parts[13];
				entryInt14[entry] = UiUtils.parseIntBytes(parts[14]);
				entryInt15[entry] = UiUtils.parseIntBytes(parts[15]);

				// A failed lookup, including an entry with no seventeenth sub-field, leaves this
				// entry's text null instead of aborting the whole message.
				try {
					entryResourceTexts[entry] = GameClient.getDescription(UiUtils.parseIntBytes(parts[16]));
				} catch (Exception e) {
				}
			}

			int extraCount = this.readCount(index++);
			String[] extraText0 = new String[extraCount];
			String[] extraText1 = new String[extraCount];
			String[] extraText2 = new String[extraCount];

			for (int extra = 0; extra < extraCount; extra++) {
				byte[][] parts = UiUtils.splitBytes(this.fields[index++], (byte) 125);
				extraText0[extra] = UiUtils.unescapeString(new String(parts[0]));
				extraText1[extra] = UiUtils.unescapeString(new String(parts[1]));
				extraText2[extra] = UiUtils.unescapeString(new String(parts[2]));
			}

			((Account) this.client.getProfile()).startRound(int0, int1, long2, long3, int4, entryCount,
					entryIds, entryNames, entryInt2, entryInt3, entryInt4, entryInt5, entryLong6, entryLong7,
					entryLong11, bytes5, bytes6, bytes7, bytes8, bytes9, bytes10,
					int14, text18, int16, int12, int13, extraCount, extraText0, extraText1, extraText2, bytes11,
					entryBytes12, entryBytes13, entryInt14, entryInt15, entryResourceTexts);
			this.client.gameCanvas.setWindow(this.client.getProfile());
		} else if (this.messageType == 983299) {
			if (!this.client.busy) {
				return;
			}

			long long0 = UiUtils.parseLongBytes(this.fields[0]);
			long long1 = UiUtils.parseLongBytes(this.fields[1]);
			// Only the first byte of these two fields is used, so an empty field throws here.
			byte byte2 = this.fields[2][0];
			byte byte3 = this.fields[3][0];
			byte[] bytes4 = this.fields[4];
			byte[] bytes5 = this.fields[5];
			byte[] bytes6 = this.fields[6];
			byte[] bytes7 = this.fields[7];
			byte[] bytes8 = this.fields[8];
			int int9 = UiUtils.parseIntBytes(this.fields[9]);
			boolean flag10 = UiUtils.parseIntBytes(this.fields[10]) == 1;

			((Account) this.client.getProfile()).setOutcome(long0, long1, byte2, byte3, bytes4, bytes5, bytes6, bytes7,
					bytes8, int9, flag10);
		} else if (this.messageType == 983300) {
			if (!this.client.busy) {
				return;
			}

			UiUtils.parseIntBytes(this.fields[0]);
			long long1 = UiUtils.parseLongBytes(this.fields[1]);
			// Parsed as an integer and then narrowed to a byte, unlike field 4, which takes its
			// first raw byte.
			byte byte2 = (byte) UiUtils.parseIntBytes(this.fields[2]);
			int int3 = UiUtils.parseIntBytes(this.fields[3]);
			byte byte4 = this.fields[4][0];
			byte[] bytes5 = this.fields[5];
			((Account) this.client.getProfile()).onAction(long1, byte2, int3, byte4, bytes5);
		} else if (this.messageType == 983302) {
			if (!this.client.busy) {
				return;
			}

			int index = 0;
			int int0 = UiUtils.parseIntBytes(this.fields[index++]);
			byte[] bytes1 = this.fields[index++];
			byte byte2 = this.fields[index++][0];
			byte[] bytes3 = this.fields[index++];
			String text4 = UiUtils.unescapeString(new String(this.fields[index++]));
			UiUtils.unescapeString(new String(this.fields[index++]));

			// Rows, pairs and list items are read back to back, each list preceded by its own
			// count field.
			int rowCount = this.readCount(index++);
			long[] rowLong0 = new long[rowCount];
			int[] rowInt1 = new int[rowCount];
			long[] rowLong2 = new long[rowCount];
			int[] rowInt3 = new int[rowCount];
			String[] rowText4 = new String[rowCount];
			int[] rowInt5 = new int[rowCount];
			int[] rowInt6 = new int[rowCount];
			String[] rowText7 = new String[rowCount];

			for (int row = 0; row < rowCount; row++) {
				byte[][] parts = UiUtils.splitBytes(this.fields[index++], (byte) 125);
				rowLong0[row] = UiUtils.parseLongBytes(parts[0]);
				rowInt1[row] = UiUtils.parseIntBytes(parts[1]);
				rowLong2[row] = UiUtils.parseLongBytes(parts[2]);
				rowInt3[row] = UiUtils.parseIntBytes(parts[3]);
				rowText4[row] = UiUtils.unescapeString(new String(parts[4]));
				rowInt5[row] = UiUtils.parseIntBytes(parts[5]);
				rowInt6[row] = UiUtils.parseIntBytes(parts[6]);
				rowText7[row] = UiUtils.unescapeString(new String(parts[7]));
			}

			int pairCount = this.readCount(index++);
			String[] pairTexts = new String[pairCount];
			int[] pairInts = new int[pairCount];

			for (int pair = 0; pair < pairCount; pair++) {
				byte[][] parts = UiUtils.splitBytes(this.fields[index++], (byte) 125);
				pairTexts[pair] = UiUtils.unescapeString(new String(parts[0]));
				pairInts[pair] = UiUtils.parseIntBytes(parts[1]);
			}

			// These four fields are consumed so that the list count after them is read from the
			// right index.
			UiUtils.unescapeString(new String(this.fields[index++]));
			UiUtils.unescapeString(new String(this.fields[index++]));
			UiUtils.unescapeString(new String(this.fields[index++]));
			UiUtils.unescapeString(new String(this.fields[index++]));

			int listCount = this.readCount(index++);
			String[] listText0 = new String[listCount];
			String[] listText1 = new String[listCount];

			for (int item = 0; item < listCount; item++) {
				byte[][] parts = UiUtils.splitBytes(this.fields[index++], (byte) 125);
				listText0[item] = UiUtils.unescapeString(new String(parts[0]));
				listText1[item] = UiUtils.unescapeString(new String(parts[1]));
			}

			((Account) this.client.getProfile()).endRound(int0, bytes1, byte2, bytes3, text4, rowCount, rowLong0,
					rowInt1, rowLong2, rowText4, rowInt6, rowText7, pairCount, pairTexts, pairInts, listText0,
					listText1);
		} else {
			super.dispatch();
		}
	}

	// Reads a count whose entries each occupy one of the fields that follow it
	private int readCount(int index) {
		int count = UiUtils.parseIntBytes(this.fields[index]);
		if (count < 0 || count > this.fields.length - index - 1) {
			throw new IllegalArgumentException();
		}
		return count;
	}
}
