import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the cartridge mappers: what each one implements, and the bank helpers they share.
 */
public abstract class Mapper {

	public Nes nes;
	// the 1 KB CHR bank seen at PPU address slot * 0x400
	public int[] chrBanks = new int[8];
	public boolean horizontalMirroring;

	public abstract int getMapperNumber();

	public abstract void attach(Nes nes);

	public abstract void reset();

	public abstract void writeRegister(int address, int data);

	// a value other than 0 asks for an IRQ
	public abstract int clockIrq(int line);

	public abstract void readState(InputStream in) throws IOException;

	public abstract void writeState(OutputStream out) throws IOException;

	// 8 KB banks
	public final int prgBankCount() {

		// One 16 KB iNES unit makes two banks: 2 units give 4 banks.
		return nes.cartridge.prg.length / 0x2000;
	}

	// 1 KB banks, 0 with CHR RAM
	public final int chrBankCount() {

		// An 8 KB CHR unit makes eight 1 KB banks.
		return nes.cartridge.chr.length / 0x400;
	}

	// copies the four 8 KB banks into memory at 0x8000, 0xA000, 0xC000 and 0xE000
	public final void setPrgBanks(int... banks) {

		for (int slot = 0; slot < 4; slot++) {
			// The bank is taken modulo the bank count, so any value selects a bank: with 8 banks,
			// 9 picks bank 1. At least four banks must be passed.
			System.arraycopy(nes.cartridge.prg, (banks[slot] % prgBankCount()) * 0x2000,
					nes.memory.data, 0x8000 + slot * 0x2000, 0x2000);
		}
	}

	public final void setChrBank(int slot, int bank) {

		// CHR RAM is 8 KB, so 8 banks
		chrBanks[slot] = bank % (chrBankCount() > 0 ? chrBankCount() : 8);
	}

	public final void setChrBanks(int... banks) {

		for (int slot = 0; slot < 8; slot++) {
			// At least eight banks must be passed.
			setChrBank(slot, banks[slot]);
		}
	}

	public final void setHorizontalMirroring() {

		horizontalMirroring = true;
	}

	public final void setVerticalMirroring() {

		horizontalMirroring = false;
	}
}
