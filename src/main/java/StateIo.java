import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hex text for the disassembler and the console, and the int coding of saved states.
 */
public final class StateIo {

	// upper-case and zero-padded: 0x3F with 2 digits gives "3F", 0xC012 with 4 gives "C012"
	public static String formatHex(int value, int digits) {

		// The value is not masked: a value above the digit count prints all its digits.
		return String.format("%0" + digits + "X", value);
	}

	// four bytes, high byte first
	public static void writeInt(OutputStream out, int value) throws IOException {

		for (int shift = 24; shift >= 0; shift -= 8) {
			// OutputStream.write keeps the low 8 bits: 4 gives 00 00 00 04.
			out.write(value >>> shift);
		}
	}

	public static int readInt(InputStream in) throws IOException, StateFormatException {

		int value = 0;

		for (int index = 0; index < 4; index++) {
			int data = in.read();

			// read() gives -1 at the end of the stream.
			if (data < 0) {
				throw new StateFormatException("the state ends early");
			}

			// All four bytes 0xFF give -1, so negative values round-trip.
			value = (value << 8) | data;
		}

		return value;
	}
}
