/*
 * Implements bank switching for mapper number 4, where CPU writes at 0x8000 and above are decoded
 * by address & 0xE001 into eight register slots. The low three bits of a 0x8000 write pick which
 * bank value the next 0x8001 write replaces, and its bits 6 and 7 flip the PRG and CHR layouts.
 * updatePrgBanks and updateChrBanks then push the current bank values into the Mapper slots.
 * clockIrq counts visible lines and returns 3 when its counter drops below zero. writeState emits
 * a tagged block, and readState reads it back from the irq counter onward and reapplies the banks
 * and mirroring.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Mmc3Mapper extends Mapper {

	private int irqCounter = 0;
	private boolean irqEnabled = false;
	private int irqLatch = 0;
	private int[] registers = new int[8];
	private int prgBank0 = 0;
	private int prgBank1 = 1;
	private int chrBank0 = 0;
	private int chrBank1 = 0;
	private int chrBank2 = 0;
	private int chrBank3 = 0;
	private int chrBank4 = 0;
	private int chrBank5 = 0;
	
	public final int getMapperNumber() {
		
		return 4;
	} 
	
	public final void attach(Nes nes) {
		
		super.nes = nes;
		reset();
	} 
	
	public final void reset() {
		
		for (int index = 0; index < registers.length; index++) {
			registers[index] = 0;
		}
		
		prgBank0 = 0;
		prgBank1 = 1;
		updatePrgBanks();
		
		if (chrBankCount() > 0) {
			chrBank0 = 0;
			chrBank1 = 2;
			chrBank2 = 4;
			chrBank3 = 5;
			chrBank4 = 6;
			chrBank5 = 7;		
			updateChrBanks();
		} else {		
			chrBank0 = 0;
			chrBank1 = 0;
			chrBank2 = 0;
			chrBank3 = 0;
			chrBank4 = 0;
			chrBank5 = 0;		
		}
		
		irqEnabled = false;
		irqCounter = 0;
		irqLatch = 0;
		
		// Applies slots 0..7 in order, which matches what the defaults above produce while bit 7
		// of registers[0] is clear: 0, 0+1, 2, 2+1, 4, 5, 6, 7.
		setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
	}
	
	public final void writeRegister(int address, int data) {

		if (address < 0x8000) {
			return;
		}

		// Only bits 13-15 and bit 0 matter, so each register repeats across its range. For example
		// 0x9FFF maps to 0x8001 and 0xBFFE maps to 0xA000.
		switch (address & 0xE001) {
		case 0x8000:
			registers[0] = data;
			// Both layouts are recomputed because this byte holds the CHR inversion bit and the
			// PRG swap bit.
			updateChrBanks();
			updatePrgBanks();
			break;

		case 0x8001:
			registers[1] = data;

			switch (registers[0] & 0x07) {
			case 0:
				// Each of the first two CHR values fills two consecutive slots, so bit 0 is
				// cleared. Data 0x05 becomes 4, and the slots get banks 4 and 5.
				chrBank0 = data & 0xFE;
				updateChrBanks();
				break;

			case 1:
				chrBank1 = data & 0xFE;
				updateChrBanks();
				break;

			case 2:
				chrBank2 = data;
				updateChrBanks();
				break;

			case 3:
				chrBank3 = data;
				updateChrBanks();
				break;

			case 4:
				chrBank4 = data;
				updateChrBanks();
				break;

			case 5:
				chrBank5 = data;
				updateChrBanks();
				break;

			case 6:
				prgBank0 = data;
				updatePrgBanks();
				break;

			case 7:
				prgBank1 = data;
				updatePrgBanks();
				break;
			}
			break;

		case 0xA000:
			registers[2] = data;

			// Four-screen cartridges keep their layout, though the value is still stored in
			// registers[2].
			if (super.nes.cartridge.fourScreen) {
				return;
			}

			if ((data & 0x01) != 0) {
				setHorizontalMirroring();
			} else {
				setVerticalMirroring();
			}
			break;

		case 0xA001:
			registers[3] = data;
			super.nes.mirroring = (data & 0x80) == 0x80;
			break;

		case 0xC000:
			registers[4] = data;
			// The value is loaded straight into the running counter, while a 0xC001 write sets
			// only the reload value.
			irqCounter = registers[4];
			break;

		case 0xC001:
			registers[5] = data;
			irqLatch = registers[5];
			break;

		case 0xE000:
			registers[6] = data;
			irqEnabled = false;
			break;

		case 0xE001:
			registers[7] = data;
			irqEnabled = true;
			break;
		}
	}

	public final int clockIrq(int line) {

		// Counts only on visible lines 0..239 while mask bits 0x18 are set. irqCounter is the
		// running count and irqLatch the reload value. A count of 2 fires on the third counted
		// line.
		if (irqEnabled && (line >= 0) && (line < 240)) {
			if ((super.nes.ppu.mask.value & 0x18) != 0) {
				irqCounter--;

				// A counter loaded with 0 fires on the next counted line. After each reload from
				// irqLatch, the next fire comes irqLatch + 1 counted lines later.
				if (irqCounter < 0) {
					irqCounter = irqLatch;
					return 3;
				}
			}
		}

		return 0;
	}

	private final void updatePrgBanks() {

		if (isPrgSwapped()) {
			// prgBankCount()-1 always fills the last slot, and prgBankCount()-2 fills the third
			// slot, or the first slot when swapped. With 16 banks the order is prgBank0, prgBank1,
			// 14, 15 normally and 14, prgBank1, prgBank0, 15 when swapped.
			setPrgBanks(prgBankCount() - 2, prgBank1, prgBank0, prgBankCount() - 1);
		} else {
			setPrgBanks(prgBank0, prgBank1, prgBankCount() - 2, prgBankCount() - 1);
		}
	}

	private final void updateChrBanks() {

		if (chrBankCount() != 0) {
			if (isChrInverted()) {
				// Inversion moves the two double-width banks from slots 0-3 up to slots 4-7, and
				// moves the four single banks down to slots 0-3.
				setChrBanks(chrBank2, chrBank3, chrBank4, chrBank5, chrBank0, chrBank0 + 1, chrBank1, chrBank1 + 1);
				return;
			}

			setChrBanks(chrBank0, chrBank0 + 1, chrBank1, chrBank1 + 1, chrBank2, chrBank3, chrBank4, chrBank5);
			return;
		}

		// When chrBankCount() is 0, the same mapping is applied one slot at a time through
		// setChrBank.
		if (isChrInverted()) {
			setChrBank(0, chrBank2);
			setChrBank(1, chrBank3);
			setChrBank(2, chrBank4);
			setChrBank(3, chrBank5);
			setChrBank(4, chrBank0 + 0);
			setChrBank(5, chrBank0 + 1);
			setChrBank(6, chrBank1 + 0);
			setChrBank(7, chrBank1 + 1);
		} else {
			setChrBank(0, chrBank0 + 0);
			setChrBank(1, chrBank0 + 1);
			setChrBank(2, chrBank1 + 0);
			setChrBank(3, chrBank1 + 1);
			setChrBank(4, chrBank2);
			setChrBank(5, chrBank3);
			setChrBank(6, chrBank4);
			setChrBank(7, chrBank5);
		}
	}

	private final boolean isChrInverted() {

		return ((registers[0] & 0x80) != 0);
	}

	private final boolean isPrgSwapped() {

		return ((registers[0] & 0x40) != 0);
	}

	public final void readState(InputStream in) throws IOException {

		// Expects the stream to sit just past the header, length and mapper number that writeState
		// puts in front of this data.
		irqCounter = in.read() & 0xFF;
		irqEnabled = (in.read() == 0xFF);
		irqLatch = in.read() & 0xFF;

		for (int index = 0; index < registers.length; index++) {
			registers[index] = in.read() & 0xFF;
		}

		prgBank0 = in.read() & 0xFF;
		prgBank1 = in.read() & 0xFF;
		chrBank0 = in.read() & 0xFF;
		chrBank1 = in.read() & 0xFF;
		chrBank2 = in.read() & 0xFF;
		chrBank3 = in.read() & 0xFF;
		chrBank4 = in.read() & 0xFF;
		chrBank5 = in.read() & 0xFF;

		// apply what was loaded, so memory and the CHR slots show the loaded banks
		updatePrgBanks();
		updateChrBanks();

		if ((registers[2] & 0x01) != 0) {
			setHorizontalMirroring();
		} else {
			setVerticalMirroring();
		}
	}
	
	public final void writeState(OutputStream out) throws IOException {

		out.write("MAP".getBytes());
		// This is the byte count of the block that follows: one mapper-number byte and three IRQ
		// bytes (4), eight registers and eight bank values, so 4 + 8 + 8 = 20.
		StateIo.writeInt(out, (4 + registers.length + 8));
		out.write(getMapperNumber() & 0xFF);
		out.write(irqCounter & 0xFF);
		out.write(irqEnabled ? 0xFF : 0);
		out.write(irqLatch & 0xFF);

		for (int index = 0; index < registers.length; index++) {
			out.write(registers[index] & 0xFF);
		}

		out.write(prgBank0 & 0xFF);
		out.write(prgBank1 & 0xFF);
		out.write(chrBank0 & 0xFF);
		out.write(chrBank1 & 0xFF);
		out.write(chrBank2 & 0xFF);
		out.write(chrBank3 & 0xFF);
		out.write(chrBank4 & 0xFF);
		out.write(chrBank5 & 0xFF);
	}
}
