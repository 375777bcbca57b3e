/**
 * The CPU's address space, one byte value an address. The PRG banks the mapper selects are
 * copied into data at 0x8000-0xFFFF.
 */
public final class Memory {

	private final Nes nes;
	public final int[] data = new int[0x10000];

	public Memory(Nes nes) {

		this.nes = nes;
	}

	public final int read(int address) {

		// the 2 KB of RAM repeat up to 0x1FFF
		if (address < 0x2000) {
			return data[address & 0x7FF];
		}

		// Other addresses from 0x2000 up return data as it is, and writes below 0x6000 never store
		// there.
		if (address == 0x4015) {
			return nes.apu.readStatus();
		}

		return data[address];
	}

	public final void write(int address, int value) {

		if (address < 0x2000) {
			data[address & 0x7FF] = value;
		} else if (address < 0x4000) {
			// of the eight PPU registers only the mask, register 1, is kept
			if ((address & 7) == 1) {
				nes.ppu.mask.value = value;
			}
		} else if (address < 0x4018) {
			nes.apu.writeRegister(address, value);
		} else if (address >= 0x6000 && address < 0x8000) {
			data[address] = value;
		} else if (address >= 0x8000) {
			// The mapper gets these writes; the ROM bytes in data stay.
			nes.mapper.writeRegister(address, value);
		}
	}
}
