/**
 * What the sound channels and the mapper call on the 6502: its registers, its IRQ sequence and
 * stalls. No instructions are executed here.
 */
public final class Cpu {

	private final Nes nes;
	public int pc;
	public int sp = 0xFD;
	// bit 0x04 is the interrupt disable flag; it starts clear, since no code runs here to clear it
	public int status = 0;
	public long cycles;

	public Cpu(Nes nes) {

		this.nes = nes;
	}

	public final void triggerIrq() {

		// With interrupts disabled the IRQ is dropped, not held for later.
		if ((status & 0x04) != 0) {
			return;
		}

		push(pc >> 8);
		push(pc & 0xFF);
		// The pc goes on the stack high byte first, then the status with 0x20 set and 0x10 clear.
		push((status | 0x20) & ~0x10);
		status |= 0x04;
		pc = nes.memory.read(0xFFFE) | (nes.memory.read(0xFFFF) << 8);
		cycles += 7;
	}

	public final void stall(int count) {

		cycles += count;
	}

	private void push(int value) {

		nes.memory.write(0x100 + sp, value);
		// The pointer wraps inside page 1: 0x00 goes to 0xFF.
		sp = (sp - 1) & 0xFF;
	}
}
