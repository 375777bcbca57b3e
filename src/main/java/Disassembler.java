/**
 * Turns bytes of a 6502 memory image into assembly text and instruction lengths. A 256-entry
 * table, indexed by the opcode byte, gives each opcode a mnemonic and an addressing-mode code, and
 * every mode-12 entry has an empty name. instructionSize and disassemble both read the opcode at
 * the given address, look it up in the table and switch on its mode: the first counts bytes, the
 * second reads the operand bytes and formats them. The memory array is held by reference, so
 * changes the caller makes to it show up in later calls.
 */
public final class Disassembler {

	/**
	 * Memory image that opcodes and operands are read from, one byte per element. Each opcode
	 * element must be 0..255 because it indexes the 256-entry table directly. While this is null,
	 * instructionSize returns 0 and disassemble returns an empty string.
	 */
	public int[] memory = null;

	// addressing modes: 0 implied, 1 immediate, 2 zero page, 3 zero page,X,
	// 4 zero page,Y, 5 absolute, 6 absolute,X, 7 absolute,Y, 8 (indirect,X),
	// 9 (indirect),Y, 10 relative, 11 indirect, 12 undefined
	public OpcodeInfo[] opcodeTable = {

			new OpcodeInfo(0x00, "BRK", 0),
			new OpcodeInfo(0x01, "ORA", 8),
			new OpcodeInfo(0x02, "", 12),
			new OpcodeInfo(0x03, "", 12),
			new OpcodeInfo(0x04, "", 12),
			new OpcodeInfo(0x05, "ORA", 2),
			new OpcodeInfo(0x06, "ASL", 2),
			new OpcodeInfo(0x07, "", 12),
			new OpcodeInfo(0x08, "PHP", 0),
			new OpcodeInfo(0x09, "ORA", 1),
			new OpcodeInfo(0x0A, "ASL", 0),
			new OpcodeInfo(0x0B, "", 12),
			new OpcodeInfo(0x0C, "", 12),
			new OpcodeInfo(0x0D, "ORA", 5),
			new OpcodeInfo(0x0E, "ASL", 5),
			new OpcodeInfo(0x0F, "", 12),

			new OpcodeInfo(0x10, "BPL", 10),
			new OpcodeInfo(0x11, "ORA", 9),
			new OpcodeInfo(0x12, "", 12),
			new OpcodeInfo(0x13, "", 12),
			new OpcodeInfo(0x14, "", 12),
			new OpcodeInfo(0x15, "ORA", 3),
			new OpcodeInfo(0x16, "ASL", 3),
			new OpcodeInfo(0x17, "", 12),
			new OpcodeInfo(0x18, "CLC", 0),
			new OpcodeInfo(0x19, "ORA", 7),
			new OpcodeInfo(0x1A, "", 12),
			new OpcodeInfo(0x1B, "", 12),
			new OpcodeInfo(0x1C, "", 12),
			new OpcodeInfo(0x1D, "ORA", 6),
			new OpcodeInfo(0x1E, "ASL", 6),
			new OpcodeInfo(0x1F, "", 12),

			new OpcodeInfo(0x20, "JSR", 5),
			new OpcodeInfo(0x21, "AND", 8),
			new OpcodeInfo(0x22, "", 12),
			new OpcodeInfo(0x23, "", 12),
			new OpcodeInfo(0x24, "BIT", 2),
			new OpcodeInfo(0x25, "AND", 2),
			new OpcodeInfo(0x26, "ROL", 2),
			new OpcodeInfo(0x27, "", 12),
			new OpcodeInfo(0x28, "PLP", 0),
			new OpcodeInfo(0x29, "AND", 1),
			new OpcodeInfo(0x2A, "ROL A", 0),
			new OpcodeInfo(0x2B, "", 12),
			new OpcodeInfo(0x2C, "BIT", 5),
			new OpcodeInfo(0x2D, "AND", 5),
			new OpcodeInfo(0x2E, "ROL", 5),
			new OpcodeInfo(0x2F, "", 12),

			new OpcodeInfo(0x30, "BMI", 10),
			new OpcodeInfo(0x31, "AND", 9),
			new OpcodeInfo(0x32, "", 12),
			new OpcodeInfo(0x33, "", 12),
			new OpcodeInfo(0x34, "", 12),
			new OpcodeInfo(0x35, "AND", 3),
			new OpcodeInfo(0x36, "ROL", 3),
			new OpcodeInfo(0x37, "", 12),
			new OpcodeInfo(0x38, "SEC", 0),
			new OpcodeInfo(0x39, "AND", 7),
			new OpcodeInfo(0x3A, "", 12),
			new OpcodeInfo(0x3B, "", 12),
			new OpcodeInfo(0x3C, "", 12),
			new OpcodeInfo(0x3D, "AND", 6),
			new OpcodeInfo(0x3E, "ROL", 6),
			new OpcodeInfo(0x3F, "", 12),

			new OpcodeInfo(0x40, "RTI", 0),
			new OpcodeInfo(0x41, "EOR", 8),
			new OpcodeInfo(0x42, "", 12),
			new OpcodeInfo(0x43, "", 12),
			new OpcodeInfo(0x44, "", 12),
			new OpcodeInfo(0x45, "EOR", 2),
			new OpcodeInfo(0x46, "LSR", 2),
			new OpcodeInfo(0x47, "", 12),
			new OpcodeInfo(0x48, "PHA", 0),
			new OpcodeInfo(0x49, "EOR", 1),
			new OpcodeInfo(0x4A, "LSR", 0),
			new OpcodeInfo(0x4B, "", 12),
			new OpcodeInfo(0x4C, "JMP", 5),
			new OpcodeInfo(0x4D, "EOR", 5),
			new OpcodeInfo(0x4E, "LSR", 5),
			new OpcodeInfo(0x4F, "", 12),

			new OpcodeInfo(0x50, "BVC", 10),
			new OpcodeInfo(0x51, "EOR", 9),
			new OpcodeInfo(0x52, "", 12),
			new OpcodeInfo(0x53, "", 12),
			new OpcodeInfo(0x54, "", 12),
			new OpcodeInfo(0x55, "EOR", 3),
			new OpcodeInfo(0x56, "LSR", 3),
			new OpcodeInfo(0x57, "", 12),
			new OpcodeInfo(0x58, "CLI", 0),
			new OpcodeInfo(0x59, "EOR", 7),
			new OpcodeInfo(0x5A, "", 12),
			new OpcodeInfo(0x5B, "", 12),
			new OpcodeInfo(0x5C, "", 12),
			new OpcodeInfo(0x5D, "EOR", 6),
			new OpcodeInfo(0x5E, "LSR", 6),
			new OpcodeInfo(0x5F, "", 12),

			new OpcodeInfo(0x60, "RTS", 0),
			new OpcodeInfo(0x61, "ADC", 8),
			new OpcodeInfo(0x62, "", 12),
			new OpcodeInfo(0x63, "", 12),
			new OpcodeInfo(0x64, "", 12),
			new OpcodeInfo(0x65, "ADC", 2),
			new OpcodeInfo(0x66, "ROR", 2),
			new OpcodeInfo(0x67, "", 12),
			new OpcodeInfo(0x68, "PLA", 0),
			new OpcodeInfo(0x69, "ADC", 1),
			new OpcodeInfo(0x6A, "ROR A", 0),
			new OpcodeInfo(0x6B, "", 12),
			new OpcodeInfo(0x6C, "JMP", 11),
			new OpcodeInfo(0x6D, "ADC", 5),
			new OpcodeInfo(0x6E, "ROR", 5),
			new OpcodeInfo(0x6F, "", 12),

			new OpcodeInfo(0x70, "BVS", 10),
			new OpcodeInfo(0x71, "ADC", 9),
			new OpcodeInfo(0x72, "", 12),
			new OpcodeInfo(0x73, "", 12),
			new OpcodeInfo(0x74, "", 12),
			new OpcodeInfo(0x75, "ADC", 3),
			new OpcodeInfo(0x76, "ROR", 3),
			new OpcodeInfo(0x77, "", 12),
			new OpcodeInfo(0x78, "SEI", 0),
			new OpcodeInfo(0x79, "ADC", 7),
			new OpcodeInfo(0x7A, "", 12),
			new OpcodeInfo(0x7B, "", 12),
			new OpcodeInfo(0x7C, "", 12),
			new OpcodeInfo(0x7D, "ADC", 6),
			new OpcodeInfo(0x7E, "ROR", 6),
			new OpcodeInfo(0x7F, "", 12),

			new OpcodeInfo(0x80, "", 12),
			new OpcodeInfo(0x81, "STA", 8),
			new OpcodeInfo(0x82, "", 12),
			new OpcodeInfo(0x83, "", 12),
			new OpcodeInfo(0x84, "STY", 2),
			new OpcodeInfo(0x85, "STA", 2),
			new OpcodeInfo(0x86, "STX", 2),
			new OpcodeInfo(0x87, "", 12),
			new OpcodeInfo(0x88, "DEY", 0),
			new OpcodeInfo(0x89, "", 12),
			new OpcodeInfo(0x8A, "TXA", 0),
			new OpcodeInfo(0x8B, "", 12),
			new OpcodeInfo(0x8C, "STY", 5),
			new OpcodeInfo(0x8D, "STA", 5),
			new OpcodeInfo(0x8E, "STX", 5),
			new OpcodeInfo(0x8F, "", 12),

			new OpcodeInfo(0x90, "BCC", 10),
			new OpcodeInfo(0x91, "STA", 9),
			new OpcodeInfo(0x92, "", 12),
			new OpcodeInfo(0x93, "", 12),
			new OpcodeInfo(0x94, "STY", 3),
			new OpcodeInfo(0x95, "STA", 3),
			new OpcodeInfo(0x96, "STX", 4),
			new OpcodeInfo(0x97, "", 12),
			new OpcodeInfo(0x98, "TYA", 0),
			new OpcodeInfo(0x99, "STA", 7),
			new OpcodeInfo(0x9A, "TXS", 0),
			new OpcodeInfo(0x9B, "", 12),
			new OpcodeInfo(0x9C, "", 12),
			new OpcodeInfo(0x9D, "STA", 6),
			new OpcodeInfo(0x9E, "", 12),
			new OpcodeInfo(0x9F, "", 12),

			new OpcodeInfo(0xA0, "LDY", 1),
			new OpcodeInfo(0xA1, "LDA", 8),
			new OpcodeInfo(0xA2, "LDX", 1),
			new OpcodeInfo(0xA3, "", 12),
			new OpcodeInfo(0xA4, "LDY", 2),
			new OpcodeInfo(0xA5, "LDA", 2),
			new OpcodeInfo(0xA6, "LDX", 2),
			new OpcodeInfo(0xA7, "", 12),
			new OpcodeInfo(0xA8, "TAY", 0),
			new OpcodeInfo(0xA9, "LDA", 1),
			new OpcodeInfo(0xAA, "TAX", 0),
			new OpcodeInfo(0xAB, "", 12),
			new OpcodeInfo(0xAC, "LDY", 5),
			new OpcodeInfo(0xAD, "LDA", 5),
			new OpcodeInfo(0xAE, "LDX", 5),
			new OpcodeInfo(0xAF, "", 12),

			new OpcodeInfo(0xB0, "BCS", 10),
			new OpcodeInfo(0xB1, "LDA", 9),
			new OpcodeInfo(0xB2, "", 12),
			new OpcodeInfo(0xB3, "", 12),
			new OpcodeInfo(0xB4, "LDY", 3),
			new OpcodeInfo(0xB5, "LDA", 3),
			new OpcodeInfo(0xB6, "LDX", 4),
			new OpcodeInfo(0xB7, "", 12),
			new OpcodeInfo(0xB8, "CLV", 0),
			new OpcodeInfo(0xB9, "LDA", 7),
			new OpcodeInfo(0xBA, "TSX", 0),
			new OpcodeInfo(0xBB, "", 12),
			new OpcodeInfo(0xBC, "LDY", 6),
			new OpcodeInfo(0xBD, "LDA", 6),
			new OpcodeInfo(0xBE, "LDX", 7),
			new OpcodeInfo(0xBF, "", 12),

			new OpcodeInfo(0xC0, "CPY", 1),
			new OpcodeInfo(0xC1, "CMP", 8),
			new OpcodeInfo(0xC2, "", 12),
			new OpcodeInfo(0xC3, "", 12),
			new OpcodeInfo(0xC4, "CPY", 2),
			new OpcodeInfo(0xC5, "CMP", 2),
			new OpcodeInfo(0xC6, "DEC", 2),
			new OpcodeInfo(0xC7, "", 12),
			new OpcodeInfo(0xC8, "INY", 0),
			new OpcodeInfo(0xC9, "CMP", 1),
			new OpcodeInfo(0xCA, "DEX", 0),
			new OpcodeInfo(0xCB, "", 12),
			new OpcodeInfo(0xCC, "CPY", 5),
			new OpcodeInfo(0xCD, "CMP", 5),
			new OpcodeInfo(0xCE, "DEC", 5),
			new OpcodeInfo(0xCF, "", 12),

			new OpcodeInfo(0xD0, "BNE", 10),
			new OpcodeInfo(0xD1, "CMP", 9),
			new OpcodeInfo(0xD2, "", 12),
			new OpcodeInfo(0xD3, "", 12),
			new OpcodeInfo(0xD4, "", 12),
			new OpcodeInfo(0xD5, "CMP", 3),
			new OpcodeInfo(0xD6, "DEC", 3),
			new OpcodeInfo(0xD7, "", 12),
			new OpcodeInfo(0xD8, "CLD", 0),
			new OpcodeInfo(0xD9, "CMP", 7),
			new OpcodeInfo(0xDA, "", 12),
			new OpcodeInfo(0xDB, "", 12),
			new OpcodeInfo(0xDC, "", 12),
			new OpcodeInfo(0xDD, "CMP", 6),
			new OpcodeInfo(0xDE, "DEC", 6),
			new OpcodeInfo(0xDF, "", 12),

			new OpcodeInfo(0xE0, "CPX", 1),
			new OpcodeInfo(0xE1, "SBC", 8),
			new OpcodeInfo(0xE2, "", 12),
			new OpcodeInfo(0xE3, "", 12),
			new OpcodeInfo(0xE4, "CPX", 2),
			new OpcodeInfo(0xE5, "SBC", 2),
			new OpcodeInfo(0xE6, "INC", 2),
			new OpcodeInfo(0xE7, "", 12),
			new OpcodeInfo(0xE8, "INX", 0),
			new OpcodeInfo(0xE9, "SBC", 1),
			new OpcodeInfo(0xEA, "NOP", 0),
			new OpcodeInfo(0xEB, "SBC", 1),
			new OpcodeInfo(0xEC, "CPX", 5),
			new OpcodeInfo(0xED, "SBC", 5),
			new OpcodeInfo(0xEE, "INC", 5),
			new OpcodeInfo(0xEF, "", 12),

			new OpcodeInfo(0xF0, "BEQ", 10),
			new OpcodeInfo(0xF1, "SBC", 9),
			new OpcodeInfo(0xF2, "", 12),
			new OpcodeInfo(0xF3, "", 12),
			new OpcodeInfo(0xF4, "", 12),
			new OpcodeInfo(0xF5, "SBC", 3),
			new OpcodeInfo(0xF6, "INC", 3),
			new OpcodeInfo(0xF7, "", 12),
			new OpcodeInfo(0xF8, "SED", 0),
			new OpcodeInfo(0xF9, "SBC", 7),
			new OpcodeInfo(0xFA, "", 12),
			new OpcodeInfo(0xFB, "", 12),
			new OpcodeInfo(0xFC, "", 12),
			new OpcodeInfo(0xFD, "SBC", 6),
			new OpcodeInfo(0xFE, "INC", 6),
			new OpcodeInfo(0xFF, "", 12),

	};

	public Disassembler(int[] mem) {
		// Stores the given array itself, not a copy. Passing null leaves both methods giving only
		// empty results until memory is set.
		memory = mem;
	}

	// determine the size in bytes of the instruction at this address
	public final int instructionSize(int address) {

		// An address past the end, or no memory at all, gives size 0, the same value an undefined
		// opcode gives.
		if (memory == null || address >= memory.length) {
			return 0;
		}

		// The opcode is used directly as a table index, and the table is ordered so that entry n
		// describes opcode n.
		int opcode = memory[address];

		OpcodeInfo opcodeInfo = opcodeTable[opcode];
		// Mode 12 matches no case below, so undefined opcodes keep this 0. A loop that advances an
		// address by the returned size has to treat 0 as a stop or a skip, or the address never
		// moves.
		int size = 0;

		// The size is one opcode byte plus the operand bytes. Mode 0 has no operand, modes 1-4 and
		// 8-10 have one byte, and modes 5-7 and 11 carry a two-byte address. For example 0x4C
		// (JMP, mode 5) is 3 bytes and 0xD0 (BNE, mode 10) is 2.
		switch (opcodeInfo.mode) {
		case 0:
			size = 1;
			break;

		case 1:
			size = 2;
			break;

		case 2:
			size = 2;
			break;

		case 3:
			size = 2;
			break;

		case 4:
			size = 2;
			break;

		case 5:
			size = 3;
			break;

		case 6:
			size = 3;
			break;

		case 7:
			size = 3;
			break;

		case 8:
			size = 2;
			break;

		case 9:
			size = 2;
			break;

		case 10:
			size = 2;
			break;

		case 11:
			size = 3;
			break;
		}

		return size;
	}

	// disassemble a 6502 instruction
	public final String disassemble(int address) {

		String mnemonic = "";

		// Missing memory, an address past the end and an opcode with no name all give an empty
		// string, so one empty result covers all three cases.
		if (memory == null) {
			return "";
		}

		if (address >= memory.length) {
			return "";
		}

		int opcode = memory[address];

		OpcodeInfo opcodeInfo = opcodeTable[opcode];

		// Opcodes with an empty table name produce no text, which in this table means every
		// mode-12 entry.
		if (opcodeInfo.name == null || opcodeInfo.name.isEmpty()) {
			return "";
		}

		// Each case reads only as many operand bytes as its mode uses, starting at address+1,
		// which matches the sizes instructionSize returns.
		switch (opcodeInfo.mode) {
		case 0:
			mnemonic = opcodeInfo.name;
			break;

		case 1:
			int operand = memory[address + 1];
			// The '#' marks an immediate value. For bytes A9 10 the text is "LDA #" followed by
			// 0x10 passed to StateIo.formatHex with 2 digits requested.
			mnemonic = opcodeInfo.name + " #" + StateIo.formatHex(operand, 2);
			break;

		case 2:
			operand = memory[address + 1];
			mnemonic = opcodeInfo.name + " $" + StateIo.formatHex(operand, 2);
			break;

		case 3:
			operand = memory[address + 1];
			mnemonic = opcodeInfo.name + " $" + StateIo.formatHex(operand, 2)
					+ ",X";
			break;

		case 4:
			operand = memory[address + 1];
			mnemonic = opcodeInfo.name + " $" + StateIo.formatHex(operand, 2)
					+ ",Y";
			break;

		case 5:
			// Two-byte operands are little-endian, low byte first. Bytes 0x34 then 0x12 combine as
			// 0x34 | 0x1200 = 0x1234.
			operand = memory[address + 1] | (memory[address + 2] << 8);
			mnemonic = opcodeInfo.name + " $" + StateIo.formatHex(operand, 4);
			break;

		case 6:
			operand = memory[address + 1] | (memory[address + 2] << 8);
			mnemonic = opcodeInfo.name + " $" + StateIo.formatHex(operand, 4)
					+ ",X";
			break;

		case 7:
			operand = memory[address + 1] | (memory[address + 2] << 8);
			mnemonic = opcodeInfo.name + " $" + StateIo.formatHex(operand, 4)
					+ ",Y";
			break;

		case 8:
			operand = memory[address + 1];
			// Mode 8 puts the index inside the parentheses as "($nn,X)", while mode 9 below puts
			// it outside as "($nn),Y". Only the one-byte zero-page pointer is printed.
			mnemonic = opcodeInfo.name + " ($" + StateIo.formatHex(operand, 2)
					+ ",X)";
			break;

		case 9:
			operand = memory[address + 1];
			mnemonic = opcodeInfo.name + " ($" + StateIo.formatHex(operand, 2)
					+ "),Y";
			break;

		case 10:
			// The cast to byte sign-extends the offset, so 0x80..0xFF become -128..-1.
			operand = (byte) memory[address + 1];
			// The offset counts from the byte after the two-byte branch, hence the +2.
			operand += 2;

			// Prints the branch target instead of the raw offset. A branch at 0x0600 with offset
			// byte 0xFC gives -4 + 2 + 0x0600 = 0x05FE.
			mnemonic = opcodeInfo.name + " $"
					+ StateIo.formatHex(operand + address, 4);

			break;

		case 11:
			// This is the same little-endian read as mode 5. The address is wrapped in parentheses
			// because it names the location that holds the jump target.
			operand = memory[address + 1] | (memory[address + 2] << 8);
			mnemonic = opcodeInfo.name + " ($" + StateIo.formatHex(operand, 4)
					+ ")";
			break;

		case 12:
			mnemonic = opcodeInfo.name;
			break;
		}

		// The result is the mnemonic plus any formatted operand. The table names "ROL A" and "ROR
		// A" already carry their accumulator operand.
		return mnemonic;
	}
}
