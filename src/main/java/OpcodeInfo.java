/**
 * One entry of the disassembler's opcode table: the opcode, its mnemonic and its addressing mode.
 */
public final class OpcodeInfo {

	public final int opcode;
	public final String name;
	/**
	 * The fields are final, so an entry does not change once it is made.
	 */
	public final int mode;

	public OpcodeInfo(int opcode, String name, int mode) {
		this.opcode = opcode;
		this.name = name;
		this.mode = mode;
	}
}
