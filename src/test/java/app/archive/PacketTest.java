/*
 * Checks that keyed strings and integers, a command tag, raw ints and shorts written into a Packet
 * read back unchanged, and that chat text is stored as UTF-8 behind a one-byte length.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The lobby's K/V packet format that net play rests on. */
public class PacketTest {
	@Test
	public void keyValuesRoundTripWithLongValuesAndTheSessionHash() {
		StringBuilder longText = new StringBuilder();
		// Builds a 300-character value, longer than one byte can count, cycling through a to z.
		for (int i = 0; i < 300; i++) {
			longText.append((char) ('a' + i % 26));
		}
		Packet out = new Packet("l");
		out.writeKeyValue("NAME", "ann");
		out.writeKeyValue("INFO", longText.toString());
		out.writeKeyIntValue("PORT", 27875);
		// Overwrites the first four bytes after the fields are written; reading at position 0 must
		// return this value.
		out.writeIntAt(0, -16843010);
		out.markHeader();

		Packet in = new Packet();
		// Copies only the dataEnd bytes into a fresh Packet, as a receiver would get them.
		System.arraycopy(out.data, 0, in.data, 0, out.dataEnd);
		in.dataEnd = out.dataEnd;
		assertTrue(in.matchesCommand("l"));
		assertFalse(in.matchesCommand("T"));
		assertEquals("ann", in.getString("NAME", null));
		assertEquals(longText.toString(), in.getString("INFO", null));
		assertEquals("27875", in.getString("PORT", null));
		assertEquals("none", in.getString("PWD", "none"));
		in.position = 0;
		assertEquals(-16843010, in.readInt());
	}

	@Test
	public void latinTextAndNegativeShortsReadBackAsWritten() {
		Packet packet = new Packet("T");
		packet.writeKeyValue("NAME", "José");
		packet.writeShort(-2);
		packet.markHeader();
		assertEquals("José", packet.getString("NAME", null));
		// Offset 6 is where the first key begins after the header bytes.
		packet.position = 6;
		assertEquals("NAME", packet.readString());
		assertEquals("José", packet.readString());
		assertEquals(-2, packet.readShort());
		BinaryBuffer buffer = new BinaryBuffer();
		buffer.writeString("Zoë");
		buffer.position = 0;
		assertEquals("Zoë", buffer.readString());
	}

	@Test
	public void chatTextTravelsAsUtf8() {
		Packet out = new Packet("c");
		out.writeUtf8("olá ☺");
		int length = out.data[6] & 0xff;
		// "olá ☺" is 8 UTF-8 bytes: five one-byte characters, two for á and three for ☺.
		assertEquals(8, length);
		assertEquals("olá ☺", Packet.decodeUtf8(out.data, 7, length));
	}
}
