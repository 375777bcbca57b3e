/*
 * Exercises the mapper-4 bank, mirroring and scanline IRQ registers through CPU bus writes. Each
 * PRG bank of the test image begins with its own number, so reading the first byte of a slot shows
 * which bank is mapped there. 0x8000 picks a register with its low bits and holds the swap bits
 * 0x40 and 0x80, 0x8001 fills the picked register, 0xA000 sets mirroring, and the 0xC000-0xE001
 * writes set up, enable or disable the scanline IRQ.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class Mmc3MapperTest {

	// 64 KB of PRG (8 banks) and 16 KB of CHR (16 banks)
	private final Nes nes;

	public Mmc3MapperTest() throws IOException {

		nes = TestRom.nes(4, 2, 0x40);
	}

	@Test
	public void r6AndR7SelectThePrgBanksAndBit40SwapsThem() {

		TestRom.write(nes, 0x8000, 0x06, 0x8001, 0x03, 0x8000, 0x07, 0x8001, 0x04);
		assertEquals(3, nes.memory.read(0x8000));
		assertEquals(4, nes.memory.read(0xA000));
		// With bit 0x40 clear, 0xC000 holds bank 6, the second to last of the 8.
		assertEquals(6, nes.memory.read(0xC000));

		TestRom.write(nes, 0x8000, 0x46);
		assertEquals(6, nes.memory.read(0x8000));
		assertEquals(3, nes.memory.read(0xC000));
	}

	@Test
	public void r0ToR5FillTheChrSlotsAndBit80InvertsThem() {

		int[] banks = { 0x0A, 0x0C, 1, 3, 5, 7 };

		for (int index = 0; index < banks.length; index++) {
			TestRom.write(nes, 0x8000, index, 0x8001, banks[index]);
		}

		// R0 and R1 each fill two slots: 0x0A gives 10 and 11, 0x0C gives 12 and 13; R2 to R5 fill
		// one slot each.
		assertArrayEquals(new int[] { 10, 11, 12, 13, 1, 3, 5, 7 }, nes.mapper.chrBanks);
		TestRom.write(nes, 0x8000, 0x80);
		assertArrayEquals(new int[] { 1, 3, 5, 7, 10, 11, 12, 13 }, nes.mapper.chrBanks);
	}

	@Test
	public void a000SetsTheMirroringUnlessTheCartridgeIsFourScreen() throws IOException {

		TestRom.write(nes, 0xA000, 0x01);
		assertTrue(nes.mapper.horizontalMirroring);
		TestRom.write(nes, 0xA000, 0x00);
		assertFalse(nes.mapper.horizontalMirroring);

		Nes fourScreen = TestRom.nes(4, 2, 0x48);
		TestRom.write(fourScreen, 0xA000, 0x01);
		// Flags 0x48 set bit 0x08, so Cartridge.fourScreen is true and the 0xA000 write leaves
		// mirroring vertical.
		assertFalse(fourScreen.mapper.horizontalMirroring);
	}

	@Test
	public void theScanlineIrqReachesTheCpuOnTheThirdLine() {

		TestRom.write(nes, 0x2001, 0x18, 0xC000, 0x02, 0xC001, 0x02, 0xE001, 0x00);
		assertEquals(0, nes.mapper.clockIrq(0));
		assertEquals(0, nes.mapper.clockIrq(1));
		assertNotEquals(0, nes.mapper.clockIrq(2));

		nes.runFrame();
		assertEquals(0xE00A, nes.cpu.pc);
		// the reset vector's pc, high byte first, then the status with bit 0x20 set
		assertEquals(0xE0, nes.memory.read(0x1FD));
		assertEquals(0x00, nes.memory.read(0x1FC));
		assertEquals(0x20, nes.memory.read(0x1FB));
		// Three pushes from the starting 0xFD.
		assertEquals(0xFA, nes.cpu.sp);
		// Only the 7 cycles of one IRQ: triggerIrq sets bit 0x04, so any later request in the
		// frame returns at once.
		assertEquals(7, nes.cpu.cycles);
	}

	@Test
	public void noIrqWithRenderingOffOrAfterE000() throws IOException {

		TestRom.write(nes, 0x2001, 0x00, 0xC000, 0x02, 0xC001, 0x02, 0xE001, 0x00);
		nes.runFrame();
		assertEquals(0xE000, nes.cpu.pc);

		Nes disabled = TestRom.nes(4, 2, 0x40);
		TestRom.write(disabled, 0x2001, 0x18, 0xC000, 0x02, 0xC001, 0x02, 0xE001, 0x00, 0xE000, 0x00);
		disabled.runFrame();
		assertEquals(0xE000, disabled.cpu.pc);
		// Zero cycles show that triggerIrq never ran after the 0xE000 write.
		assertEquals(0, disabled.cpu.cycles);
	}
}
