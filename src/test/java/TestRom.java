import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Builds small iNES images in memory. Each 8 KB PRG bank starts with its own number and is
 * otherwise filled with 0xFF (a DMC sample at 0xC040); the last bank holds PROGRAM at 0xE000 and
 * the vectors: reset 0xE000, IRQ 0xE00A.
 */
final class TestRom {

	static final int[] PROGRAM = { 0xA9, 0x3F, 0x8D, 0x15, 0x40, 0xB1, 0x10, 0xEA, 0xD0, 0xF6,
			0x6C, 0xFC, 0xFF, 0x02 };

	static byte[] image(int prgUnits, int chrUnits, int flags6) {

		// The header stays zero past byte 6, so there is no trainer unless flags6 has 0x04.
		byte[] image = new byte[16 + prgUnits * 0x4000 + chrUnits * 0x2000];
		byte[] header = { 'N', 'E', 'S', 0x1A, (byte) prgUnits, (byte) chrUnits, (byte) flags6 };
		System.arraycopy(header, 0, image, 0, header.length);

		for (int bank = 0; bank < prgUnits * 2; bank++) {
			Arrays.fill(image, 16 + bank * 0x2000, 16 + (bank + 1) * 0x2000, (byte) 0xFF);
			// A bank's first byte is its number, so reading the start of a slot names the bank.
			image[16 + bank * 0x2000] = (byte) bank;
		}

		// This is the offset of the last 8 KB bank, which is mapped at 0xE000.
		int last = 16 + prgUnits * 0x4000 - 0x2000;

		for (int index = 0; index < PROGRAM.length; index++) {
			image[last + index] = (byte) PROGRAM[index];
		}

		int[] vectors = { 0x00, 0xE0, 0x00, 0xE0, 0x0A, 0xE0 };

		for (int index = 0; index < vectors.length; index++) {
			// Offset 0x1FFA is at 0xFFFA; each vector is low byte first, giving 0xE000, 0xE000 and
			// 0xE00A.
			image[last + 0x1FFA + index] = (byte) vectors[index];
		}

		return image;
	}

	// a mapper-4 console, made as Main makes it
	static Nes nes(int prgUnits, int chrUnits, int flags6) throws IOException {

		return new Nes(new Cartridge(new ByteArrayInputStream(image(prgUnits, chrUnits, flags6))));
	}

	// address, value pairs through the CPU bus
	static void write(Nes nes, int... pairs) {

		for (int index = 0; index < pairs.length; index += 2) {
			// The writes go through Memory.write, so the APU, the PPU mask and the mapper see
			// them.
			nes.memory.write(pairs[index], pairs[index + 1]);
		}
	}
}
