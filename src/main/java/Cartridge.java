import java.io.IOException;
import java.io.InputStream;

/**
 * A cartridge read from an iNES file: a 16-byte header, an optional 512-byte trainer, the PRG ROM
 * and the CHR ROM. Each array entry holds one byte value (0..255).
 */
public final class Cartridge {

	public final int[] prg;
	// empty when the cartridge has 8 KB of CHR RAM instead of ROM
	public final int[] chr;
	public final int mapperNumber;
	public final boolean fourScreen;

	public Cartridge(InputStream in) throws IOException {

		byte[] header = in.readNBytes(16);

		// A file under 16 bytes or without "NES" and 0x1A is refused before any size is read.
		if (header.length < 16 || header[0] != 'N' || header[1] != 'E' || header[2] != 'S'
				|| header[3] != 0x1A) {
			throw new IOException("not an iNES file");
		}

		// byte 4 counts 16 KB PRG units, byte 5 8 KB CHR units
		int prgSize = (header[4] & 0xFF) * 0x4000;
		int chrSize = (header[5] & 0xFF) * 0x2000;
		fourScreen = (header[6] & 0x08) != 0;
		// The low nibble comes from byte 6 and the high nibble from byte 7: 0x40 and 0x00 give
		// mapper 4.
		mapperNumber = ((header[6] & 0xF0) >> 4) | (header[7] & 0xF0);

		if ((header[6] & 0x04) != 0) {
			// The trainer is read and dropped; it is needed only to reach the PRG.
			read(in, 512);
		}

		prg = read(in, prgSize);
		chr = read(in, chrSize);
	}

	private static int[] read(InputStream in, int size) throws IOException {

		byte[] bytes = in.readNBytes(size);

		if (bytes.length < size) {
			throw new IOException("the iNES file ends early");
		}

		int[] values = new int[size];

		for (int index = 0; index < size; index++) {
			// Java bytes are signed, so 0xFF would read -1 without the mask.
			values[index] = bytes[index] & 0xFF;
		}

		return values;
	}
}
