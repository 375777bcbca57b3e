/**
 * Only what the mapper reads of the picture unit: the PPUMASK register at 0x2001.
 */
public final class Ppu {

	/**
	 * Memory writes value at every address with (address & 7) == 1.
	 */
	public static final class Register {

		public int value;
	}

	// bits 0x18 set: background or sprites are rendered, so the scanline counter runs
	public final Register mask = new Register();
}
