/*
 * Builds the console from a parsed cartridge: it makes the memory, CPU, picture unit and sound
 * unit, accepts only mapper 4, attaches the mapper, resets the sound channels and then loads pc
 * from 0xFFFC-0xFFFD. runFrame steps 262 scanlines, and on each one the mapper may raise an IRQ
 * before the sound unit is clocked for that line's CPU cycles. A state is the mapper's state
 * followed by the noise and DMC states, and it is read back in that order.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The console: makes the parts, joins them to the cartridge's mapper, and runs frames.
 */
public final class Nes {

	public final Cartridge cartridge;
	public final Memory memory;
	public final Cpu cpu;
	public final Ppu ppu;
	public final Apu apu;
	public final Mapper mapper;
	// set by mapper 4 at 0xA001
	public boolean mirroring;

	public Nes(Cartridge cartridge) throws IOException {

		this.cartridge = cartridge;
		memory = new Memory(this);
		cpu = new Cpu(this);
		ppu = new Ppu();
		apu = new Apu(this);

		if (cartridge.mapperNumber != 4) {
			throw new IOException("mapper " + cartridge.mapperNumber + " is not supported");
		}

		mapper = new Mmc3Mapper();
		mapper.attach(this);
		apu.reset();
		cpu.pc = memory.read(0xFFFC) | (memory.read(0xFFFD) << 8);
	}

	// 262 scanlines of 341 PPU dots, 3 dots a CPU cycle: 29781 CPU cycles a frame
	public final void runFrame() {

		for (int line = 0; line < 262; line++) {
			if (mapper.clockIrq(line) != 0) {
				cpu.triggerIrq();
			}

			apu.clock(((line + 1) * 341 + 2) / 3 - (line * 341 + 2) / 3);
		}
	}

	public final void saveState(OutputStream out) throws IOException {

		mapper.writeState(out);
		apu.noise.writeState(out);
		apu.dmc.writeState(out);
	}

	public final void loadState(InputStream in) throws IOException, StateFormatException {

		if (!Arrays.equals(in.readNBytes(3), "MAP".getBytes())) {
			throw new StateFormatException("not a state file");
		}

		// Skips the four-byte int after "MAP", then reads one byte as the mapper number; end of
		// input gives -1, which fails the comparison.
		StateIo.readInt(in);
		int number = in.read();

		if (number != mapper.getMapperNumber()) {
			throw new StateFormatException("the state is for mapper " + number + ", not "
					+ mapper.getMapperNumber());
		}

		mapper.readState(in);
		apu.noise.readState(in);
		apu.dmc.readState(in);
	}
}
