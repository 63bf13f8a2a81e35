/*
 * Records 200 input values into a PackedBlock, stores them with author and source in a 16384-byte
 * Packet, loads that back, inflates it into a fresh block and checks that the same values play
 * back in order.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A recorded match survives the fight log's 16384-byte record: stored, loaded, inflated and played back whole. */
public class ReplayRecordTest {
	@Test
	public void recordedInputsPlayBackWholeFromAStoredRecord() {
		int[] inputs = new int[200];
		for (int i = 0; i < inputs.length; i++) {
			// Every seventh value is 256 plus its index, beyond one byte (i = 7 gives 263); the
			// rest run 0 to 4.
			inputs[i] = i % 7 == 0 ? 256 + i : i % 5;
		}
		PackedBlock recording = new PackedBlock();
		recording.writeHeader(1, 2, 0, 1, 0, 3, 0, 0, 4, 0x40);
		for (int value : inputs) {
			recording.writeValue(value);
		}
		recording.author = "ann";
		recording.source = "bob";
		Packet record = new Packet(16384);
		recording.writeTo(record);

		record.position = 0;
		PackedBlock stored = new PackedBlock(record.data, 0, 16384);
		stored.load(record);
		assertEquals("ann", stored.author);
		assertEquals("bob", stored.source);
		assertEquals('C', stored.kind);

		PackedBlock playback = new PackedBlock();
		playback.inflateFrom(stored);
		playback.markPacked();
		playback.rewind();
		for (int value : inputs) {
			assertTrue(playback.hasUnread());
			assertEquals(value, playback.readValue());
		}
		// Nothing may remain after the 200 recorded values.
		assertFalse(playback.hasUnread());
	}
}
