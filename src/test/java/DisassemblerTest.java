/*
 * Lists the test image's program at 0xE000, including an opcode with no listing and an address
 * past the end of memory. It also checks that Nes refuses a file without the iNES signature, a
 * truncated file, and a cartridge whose mapper is not 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DisassemblerTest {

	@Test
	public void listsTheProgramMappedAtE000() throws IOException {

		Nes nes = TestRom.nes(2, 1, 0x40);
		Disassembler disassembler = new Disassembler(nes.memory.data);
		List<String> lines = new ArrayList<>();

		for (int address = 0xE000; address < 0xE00E;) {
			lines.add(StateIo.formatHex(address, 4) + "  " + disassembler.disassemble(address));
			// Same stepping as Main: size 0 advances one byte, so E00D is listed with empty text
			// and the loop ends at E00E.
			address += Math.max(disassembler.instructionSize(address), 1);
		}

		assertEquals(Arrays.asList("E000  LDA #3F", "E002  STA $4015", "E005  LDA ($10),Y",
				"E007  NOP", "E008  BNE $E000", "E00A  JMP ($FFFC)", "E00D  "), lines);
		assertEquals(0, disassembler.instructionSize(0xE00D));
		assertEquals(1, disassembler.instructionSize(0xE007));
	}

	@Test
	public void theAddressPastMemoryGivesNothing() throws IOException {

		Disassembler disassembler = new Disassembler(TestRom.nes(2, 1, 0x40).memory.data);

		assertEquals("", disassembler.disassemble(0x10000));
		assertEquals(0, disassembler.instructionSize(0x10000));
	}

	@Test
	public void refusesWhatIsNoMapper4Cartridge() {

		byte[] image = TestRom.image(2, 1, 0x40);
		expectRefusal("not an iNES file", "hello, world, no cartridge".getBytes());
		// Dropping the last byte leaves the CHR read one byte short.
		expectRefusal("the iNES file ends early", Arrays.copyOf(image, image.length - 1));
		// (0x10 & 0xF0) >> 4 is 1 and byte 7 is zero, so the mapper number becomes 1.
		image[6] = 0x10;
		expectRefusal("mapper 1 is not supported", image);
	}

	private static void expectRefusal(String message, byte[] file) {

		try {
			new Nes(new Cartridge(new ByteArrayInputStream(file)));
			fail(message);
		} catch (IOException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
