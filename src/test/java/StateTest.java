/*
 * Saves state to a byte array, then changes bank, mirroring and channel registers and runs a
 * frame. It loads the saved bytes back and checks that the bank, mirroring and channel settings
 * return and that saving again gives the same bytes. It also checks the three refusal messages of
 * loadState.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class StateTest {

	private final Nes nes;

	public StateTest() throws IOException {

		nes = TestRom.nes(4, 2, 0x40);
	}

	private byte[] save() throws IOException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		nes.saveState(out);
		return out.toByteArray();
	}

	@Test
	public void aLoadedStateBringsBackTheBanksAndTheChannels() throws Exception {

		TestRom.write(nes, 0x8000, 0x06, 0x8001, 0x01, 0xA000, 0x01, 0x4015, 0x18, 0x400C, 0x1F,
				0x400F, 0x08, 0x4010, 0x0F, 0x4012, 0x01, 0x4013, 0x01);
		byte[] saved = save();

		TestRom.write(nes, 0x8001, 0x02, 0xA000, 0x00, 0x400C, 0x00, 0x4010, 0x4F, 0x4012, 0x05);
		nes.runFrame();
		nes.loadState(new ByteArrayInputStream(saved));

		assertEquals(1, nes.memory.read(0x8000));
		assertTrue(nes.mapper.horizontalMirroring);
		assertTrue(nes.apu.noise.constantVolume);
		assertEquals(0xC040, nes.apu.dmc.sampleAddress);
		// Equal bytes show that the load restored everything writeState writes.
		assertArrayEquals(saved, save());
	}

	@Test
	public void refusesWhatIsNoStateOfThisMapper() throws IOException {

		byte[] saved = save();
		expectRefusal("not a state file", "hello".getBytes());
		expectRefusal("the state ends early", Arrays.copyOf(saved, saved.length - 1));
		// Index 7 follows "MAP" (indexes 0 to 2) and the four-byte int (3 to 6); it is the byte
		// loadState compares with the mapper number.
		saved[7] = 1;
		expectRefusal("the state is for mapper 1, not 4", saved);
	}

	private void expectRefusal(String message, byte[] state) throws IOException {

		try {
			nes.loadState(new ByteArrayInputStream(state));
			fail(message);
		} catch (StateFormatException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
