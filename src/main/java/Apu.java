/**
 * The sound unit's noise and DMC channels: register routing, status and timing in CPU cycles
 * (NTSC).
 */
public final class Apu {

	private static final int[] NOISE_PERIODS = { 4, 8, 16, 32, 64, 96, 128, 160, 202, 254, 380,
			508, 762, 1016, 2034, 4068 };
	private static final int[] DMC_PERIODS = { 428, 380, 340, 320, 286, 254, 226, 214, 190, 160,
			142, 128, 106, 84, 72, 54 };
	private static final int[] LENGTHS = { 10, 254, 20, 2, 40, 4, 80, 6, 160, 8, 60, 10, 14, 12,
			26, 14, 12, 16, 24, 18, 48, 20, 96, 22, 192, 24, 72, 26, 16, 28, 32, 30 };
	/**
	 * Counted in CPU cycles by clock: each 7457 cycles clocks the envelope, and every second such
	 * step clocks the length counter.
	 */
	private static final int QUARTER_FRAME = 7457;

	public final Nes nes;
	// a 0x4011 write sets the DMC output at once, as on the console
	public boolean directLoad = true;
	public final NoiseChannel noise;
	public final DmcChannel dmc;
	private int frameCycles;
	/**
	 * Only its parity is used, to pick the half frames.
	 */
	private int quarterFrames;
	private int noiseCycles;
	private int dmcCycles;

	public Apu(Nes nes) {

		this.nes = nes;
		noise = new NoiseChannel(this);
		dmc = new DmcChannel(this);
	}

	public final int noisePeriod(int index) {

		return NOISE_PERIODS[index];
	}

	public final int dmcPeriod(int index) {

		return DMC_PERIODS[index];
	}

	// takes the 0x400F byte masked with 0xF8, not shifted: 0x08 gives 254
	public final int lengthFromTable(int value) {

		// The 32 entries cover value >> 3 from 0 to 31, so 0xF8 gives LENGTHS[31], 30.
		return LENGTHS[value >> 3];
	}

	/**
	 * Addresses outside 0x400C-0x4013 and 0x4015 are ignored. For 0x4015, bit 0x08 enables noise
	 * and bit 0x10 enables the DMC, and the DMC then also receives the write.
	 */
	public final void writeRegister(int address, int value) {

		if (address >= 0x400C && address <= 0x400F) {
			noise.writeRegister(address, value);
		} else if (address >= 0x4010 && address <= 0x4013) {
			dmc.writeRegister(address, value);
		} else if (address == 0x4015) {
			noise.setEnabled((value & 0x08) != 0);
			dmc.setEnabled((value & 0x10) != 0);
			dmc.writeRegister(address, value);
		}
	}

	public final int readStatus() {

		// Noise length goes to bit 3 (0x08), DMC activity to bit 4 (0x10), and the DMC IRQ flag to
		// bit 7 (0x80).
		return (noise.isLengthActive() << 3) | (dmc.isActive() << 4) | (dmc.getIrqFlag() << 7);
	}

	/**
	 * One pass per CPU cycle, so cycles of 0 or less does nothing. The first length clock comes at
	 * quarter frame 2, which is cycle 14914.
	 */
	public final void clock(int cycles) {

		for (int cycle = 0; cycle < cycles; cycle++) {
			if (++frameCycles == QUARTER_FRAME) {
				frameCycles = 0;
				noise.clockEnvelope();

				if (++quarterFrames % 2 == 0) {
					noise.clockLengthCounter();
				}
			}

			// a period of 0, nothing written since reset, clocks nothing
			if (noise.timerPeriod > 0 && ++noiseCycles >= noise.timerPeriod) {
				noiseCycles = 0;
				clockNoiseShifter();
			}

			if (dmc.timerPeriod > 0 && ++dmcCycles >= dmc.timerPeriod) {
				dmcCycles = 0;
				dmc.clock();
			}
		}
	}

	private void clockNoiseShifter() {

		int shift = noise.shiftRegister;
		// The feedback bit is bit 0 XOR bit 6 in mode 1, otherwise bit 0 XOR bit 1. For shift 1 in
		// mode 0, the feedback is 1 and the register becomes 0x4000.
		int feedback = (shift ^ (shift >> (noise.modeFlag == 1 ? 6 : 1))) & 1;
		shift = (shift >> 1) | (feedback << 14);
		noise.shiftRegister = shift;
		// Set to 1 when the new bit 0 is clear and to 0 when it is set, before updateOutput runs.
		noise.periodMultiplier = (shift & 1) == 0 ? 1 : 0;
		noise.updateOutput();
	}

	public final void reset() {

		noise.reset();
		dmc.reset();
	}
}
