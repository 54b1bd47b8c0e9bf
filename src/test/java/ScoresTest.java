/*
 * Checks the best-score table: the records created in the "brainkers" store on a first start, and
 * how the score check places a score in the ten-entry ascending table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The table of best scores: what a new phone's record store holds, and where the score check
 * puts a score.
 */
public class ScoresTest {

	@Test
	public void newPhoneGetsTheFiveRecordsAtTheirIds() throws Exception {
		// Deleting the store first makes restart behave as on a new phone.
		Phone.deleteStore();
		Phone.restart();
		RecordStore rs = RecordStore.openRecordStore("brainkers", false);
		assertEquals(5, rs.getNumRecords());
		rs.closeRecordStore();
		// Record 1 holds ten scores at two bytes each, record 2 ten names at three bytes each.
		byte[] scores = Phone.record(1);
		assertEquals(20, scores.length);
		// 100 is one low byte; 200 keeps its low byte signed, -56, and 1 above it.
		assertArrayEquals(new byte[] { 100, 0, -56, 1 }, new byte[] { scores[0], scores[1],
			scores[2], scores[3] });
		byte[] names = Phone.record(2);
		assertEquals(30, names.length);
		assertArrayEquals(new byte[] { 9, 9, 9 }, new byte[] { names[27], names[28], names[29] });
		assertArrayEquals(new byte[] { 1 }, Phone.record(3));
		assertArrayEquals(new byte[] { 0 }, Phone.record(4));
	}

	@Test
	public void scoreCheckInsertsInOrderOrOnlyShowsTheTable() throws Exception {
		BrainkersCanvas canvas = Phone.restart();
		// 350 fits between 300 and 400: 100 drops out, 200 and 300 shift down, 350 lands at index
		// 2 and names shift alike.
		short[] table = new short[] { 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000 };
		byte[][] names = new byte[10][];
		for (int i = 0; i < 10; i++) {
			names[i] = new byte[] { (byte) i, (byte) i, (byte) i };
		}
		Phone.set(canvas, "highScores", table);
		Phone.set(canvas, "highScoreNames", names);
		Phone.set(canvas, "score", new Integer(350));
		Phone.jumpTo(7);
		Phone.waitFor(52, 2000);
		assertArrayEquals(new short[] { 200, 300, 350, 400, 500, 600, 700, 800, 900, 1000 }, table);
		assertEquals(2, Phone.number("nameRow"));
		assertArrayEquals(new byte[] { 29, 29, 29 }, names[2]);
		assertArrayEquals(new byte[] { 2, 2, 2 }, names[1]);

		// 200 only equals the lowest entry, so the table stays as it is.
		Phone.set(canvas, "score", new Integer(200));
		Phone.jumpTo(7);
		Phone.waitFor(53, 2000);
		assertEquals(200, table[0]);
	}
}
