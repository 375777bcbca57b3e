/*
 * Loads the iNES file named by the single argument into a new console, then reads standard input
 * one line at a time until end of input. A wrong argument count, or a file that can't be read or
 * holds no supported cartridge, prints a message and exits with status 1. Each line is trimmed,
 * split on whitespace and passed to run, which writes or reads a byte over the CPU bus, lists
 * instructions, runs frames, or saves or loads state. A bad hex number or a missing word prints
 * the command list, an I/O or state error prints its message, and in every case the loop goes on.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * The start: loads a cartridge into a new console, then runs the commands typed on standard
 * input, one a line, numbers in hex.
 */
public final class Main {

	private static final String COMMANDS = "commands, numbers in hex:\n"
			+ "  w ADDR VALUE     write a byte\n"
			+ "  r ADDR           read a byte\n"
			+ "  d ADDR [COUNT]   disassemble COUNT instructions\n"
			+ "  f [COUNT]        run COUNT frames\n"
			+ "  save FILE        save the state\n"
			+ "  load FILE        load a state";

	public static void main(String[] args) throws IOException {

		if (args.length != 1) {
			System.err.println("usage: java -jar nes.jar ROM.nes");
			System.exit(1);
		}

		// Starts as null so the compiler accepts its use after the try; System.exit ends the
		// process before a null can be reached.
		Nes nes = null;

		try (InputStream in = new BufferedInputStream(new FileInputStream(args[0]))) {
			nes = new Nes(new Cartridge(in));
		} catch (IOException e) {
			System.err.println(args[0] + ": " + e.getMessage());
			System.exit(1);
		}

		// the same array as the memory's, so bank switches show in the listing
		Disassembler disassembler = new Disassembler(nes.memory.data);
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			try {
				// Trimming first keeps leading spaces from giving an empty first word; an empty
				// line still gives the single word "", which falls to the default case.
				run(nes, disassembler, line.trim().split("\\s+"));
			} catch (NumberFormatException | IndexOutOfBoundsException e) {
				System.out.println(COMMANDS);
			} catch (IOException | StateFormatException e) {
				System.out.println(e.getMessage());
			}
		}
	}

	private static void run(Nes nes, Disassembler disassembler, String[] words)
			throws IOException, StateFormatException {

		switch (words[0]) {
		case "w":
			nes.memory.write(hex(words[1]), hex(words[2]) & 0xFF);
			break;

		case "r":
			System.out.println(StateIo.formatHex(nes.memory.read(hex(words[1])), 2));
			break;

		case "d":
			int address = hex(words[1]);

			// COUNT defaults to 1, and the loop also stops at the end of the 0x10000-entry array,
			// so "d FFFF 10" prints one line.
			for (int count = words.length > 2 ? hex(words[2]) : 1; count > 0
					&& address < disassembler.memory.length; count--) {
				System.out.println(StateIo.formatHex(address, 4) + "  "
						+ disassembler.disassemble(address));
				// an undefined opcode has size 0: step over it by one byte
				address += Math.max(disassembler.instructionSize(address), 1);
			}
			break;

		case "f":
			// A COUNT of 0 runs no frame but still prints the summary below.
			for (int count = words.length > 1 ? hex(words[1]) : 1; count > 0; count--) {
				nes.runFrame();
			}

			System.out.println("pc " + StateIo.formatHex(nes.cpu.pc, 4) + " cycles "
					+ nes.cpu.cycles + " noise " + nes.apu.noise.output + " dmc "
					+ nes.apu.dmc.outputLevel);
			break;

		case "save":
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(words[1]))) {
				nes.saveState(out);
			}
			break;

		case "load":
			try (InputStream in = new BufferedInputStream(new FileInputStream(words[1]))) {
				nes.loadState(in);
			}
			break;

		default:
			System.out.println(COMMANDS);
		}
	}

	private static int hex(String word) {

		return Integer.parseInt(word, 16);
	}
}
