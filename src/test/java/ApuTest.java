/*
 * Drives the noise and DMC channels only through bus writes and whole frames on a mapper-4 console
 * with 32 KB of PRG and 8 KB of CHR. It then checks channel fields, the 0x4015 status byte, and
 * the CPU's cycle count and pc.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class ApuTest {

	private final Nes nes;

	public ApuTest() throws IOException {

		nes = TestRom.nes(2, 1, 0x40);
	}

	@Test
	public void noisePlaysUntilItsLengthRunsOut() {

		// constant volume 15, the shortest period, length index 0: 10 half frames
		TestRom.write(nes, 0x4015, 0x08, 0x400C, 0x1F, 0x400E, 0x00, 0x400F, 0x00);
		int loudest = 0;

		// Four frames are 119124 CPU cycles, which is 15 quarter frames and 7 length clocks; six
		// frames give 23 quarter frames and 11 length clocks.
		for (int frame = 0; frame < 4; frame++) {
			nes.runFrame();
			loudest = Math.max(loudest, nes.apu.noise.output);
			assertEquals(0x08, nes.memory.read(0x4015));
		}

		assertEquals(15, loudest);
		nes.runFrame();
		nes.runFrame();
		assertEquals(0, nes.apu.noise.output);
		assertEquals(0, nes.memory.read(0x4015));
	}

	@Test
	public void noiseEnvelopeDecaysWithoutConstantVolume() {

		TestRom.write(nes, 0x4015, 0x08, 0x400C, 0x00, 0x400E, 0x00, 0x400F, 0x08);
		nes.runFrame();
		int first = nes.apu.noise.volume;
		nes.runFrame();

		assertTrue(first < 15 && nes.apu.noise.volume < first);
	}

	@Test
	public void aDisabledNoiseChannelIsSilent() {

		TestRom.write(nes, 0x4015, 0x00, 0x400C, 0x1F, 0x400E, 0x00, 0x400F, 0x08);
		nes.runFrame();

		assertEquals(0, nes.apu.noise.output);
		assertEquals(0, nes.memory.read(0x4015));
	}

	@Test
	public void dmcPlaysASampleAndStallsTheCpu() {

		// 17 bytes of 0xFF from 0xC040, the fastest rate
		TestRom.write(nes, 0x4010, 0x0F, 0x4012, 0x01, 0x4013, 0x01, 0x4015, 0x10);
		assertEquals(0x10, nes.memory.read(0x4015));
		nes.runFrame();

		// cpu.cycles grows only through stall and triggerIrq, and bit 0x80 of 0x4010 is clear
		// here, so the count is the stall total of 4 cycles for each sample byte.
		assertEquals(17 * 4, nes.cpu.cycles);
		assertEquals(126, nes.apu.dmc.outputLevel);
		assertEquals(0, nes.memory.read(0x4015));
	}

	@Test
	public void dmcLoopModeKeepsPlayingAndIrqModeInterrupts() throws IOException {

		TestRom.write(nes, 0x4010, 0x4F, 0x4012, 0x01, 0x4013, 0x01, 0x4015, 0x10);
		nes.runFrame();
		nes.runFrame();
		assertEquals(0x10, nes.memory.read(0x4015));
		assertTrue(nes.cpu.cycles > 17 * 4);

		Nes irq = TestRom.nes(2, 1, 0x40);
		// 0x8F adds bit 0x80; with the IRQ flag as the only status bit and pc at the image's IRQ
		// vector 0xE00A, the test shows triggerIrq ran, since the interrupt disable flag starts
		// clear.
		TestRom.write(irq, 0x4010, 0x8F, 0x4012, 0x01, 0x4013, 0x00, 0x4015, 0x10);
		irq.runFrame();
		assertEquals(0x80, irq.memory.read(0x4015));
		assertEquals(0xE00A, irq.cpu.pc);
	}

	@Test
	public void dmcDirectLoadSetsTheLevelAtOnce() {

		TestRom.write(nes, 0x4011, 0x7F);

		assertEquals(127, nes.apu.dmc.outputLevel);
	}
}
