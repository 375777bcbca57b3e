/*
 * Holds the state of a noise sound channel. Register writes at 0x400C, 0x400E and 0x400F set the
 * envelope, timer period, mode flag and length, while clockLengthCounter and clockEnvelope step
 * the length and the volume. After a change that affects loudness, updateOutput recomputes output
 * as periodMultiplier times volume, or 0 while the channel is disabled or its length is 0.
 * readState and writeState move the fields in one fixed order, with flags stored as 0xFF or 0
 * bytes.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class NoiseChannel {

	public Apu apu;
	public boolean enabled;
	public boolean constantVolume;
	public boolean envelopeLoop;
	public boolean lengthEnabled;
	public boolean startFlag;
	public boolean unusedFlag;
	public int unusedValue;
	public int lengthCounter;
	public int timerPeriod;
	public int envelopePeriod;
	public int envelopeDivider;
	public int envelopeVolume;
	public int volume;
	public int shiftRegister;
	public int periodMultiplier;
	public int modeFlag;
	public int output;
	public long timestamp = 0;
	public long interval = 1;
	public int extraState;
	public int[] registers = new int[4];

	public final void readState(InputStream in) throws IOException,
			StateFormatException {

		enabled = (in.read() == 0xFF);
		constantVolume = (in.read() == 0xFF);
		envelopeLoop = (in.read() == 0xFF);
		lengthEnabled = (in.read() == 0xFF);
		startFlag = (in.read() == 0xFF);
		unusedFlag = (in.read() == 0xFF);
		lengthCounter = StateIo.readInt(in);
		unusedValue = StateIo.readInt(in);
		timerPeriod = StateIo.readInt(in);
		envelopePeriod = StateIo.readInt(in);
		envelopeDivider = StateIo.readInt(in);
		envelopeVolume = StateIo.readInt(in);
		volume = StateIo.readInt(in);
		shiftRegister = StateIo.readInt(in);
		periodMultiplier = StateIo.readInt(in);
		modeFlag = StateIo.readInt(in);
		output = StateIo.readInt(in);
		// timestamp and interval are saved as 32-bit ints, so only their low 32 bits survive a
		// save and load.
		timestamp = StateIo.readInt(in);
		interval = StateIo.readInt(in);
		extraState = StateIo.readInt(in);
	}

	public final void writeState(OutputStream out) throws IOException {

		out.write(enabled ? 0xFF : 0);
		out.write(constantVolume ? 0xFF : 0);
		out.write(envelopeLoop ? 0xFF : 0);
		out.write(lengthEnabled ? 0xFF : 0);
		out.write(startFlag ? 0xFF : 0);
		out.write(unusedFlag ? 0xFF : 0);
		StateIo.writeInt(out, lengthCounter);
		StateIo.writeInt(out, unusedValue);
		StateIo.writeInt(out, timerPeriod);
		StateIo.writeInt(out, envelopePeriod);
		StateIo.writeInt(out, envelopeDivider);
		StateIo.writeInt(out, envelopeVolume);
		StateIo.writeInt(out, volume);
		StateIo.writeInt(out, shiftRegister);
		StateIo.writeInt(out, periodMultiplier);
		StateIo.writeInt(out, modeFlag);
		StateIo.writeInt(out, output);
		StateIo.writeInt(out, (int) timestamp);
		StateIo.writeInt(out, (int) interval);
		StateIo.writeInt(out, extraState);
	}

	public NoiseChannel(Apu apu) {

		this.apu = apu;
		// The shift register starts with only bit 14 set.
		shiftRegister = 1 << 14;
	}

	public final void clockLengthCounter() {

		// decrement the length if the length counter is enabled and non-zero
		if (lengthEnabled && (lengthCounter > 0)) {
			lengthCounter--;

			// when the length counter reaches zero the channel is silenced
			if (lengthCounter == 0) {
				// Output needs recomputing here only when the length reaches 0, the one change in
				// this method that alters its result.
				updateOutput();
			}
		}
	}

	public final void clockEnvelope() {

		// if the start flag is set, reset the divider
		if (startFlag) {
			startFlag = false;
			// The divider is loaded with period + 1 and counts down to 0. With period 3 the volume
			// falls one step every 4 clocks: 15 after the start clock, then 14 four clocks later.
			envelopeDivider = envelopePeriod + 1;
			envelopeVolume = 15;
		} else {
			// otherwise clock down the divider
			if (--envelopeDivider <= 0)
			{
				// reset the envelope divider
			  envelopeDivider = envelopePeriod + 1;
				// clock down the volume
				if (envelopeVolume > 0) {
					envelopeVolume--;
				} else {
					// or loop the envelope if the envelope looping is enabled
					envelopeVolume = envelopeLoop ? 15 : 0;
				}
			}
		}

		// modify the channel's volume
		volume = constantVolume ? envelopePeriod
				: envelopeVolume; 

		// In constant-volume mode the low four bits written to 0x400C serve as the volume, so
		// envelopePeriod doubles as the level.
		updateOutput();
	}

	public final void updateOutput() {

		// While the channel is disabled or its length is zero, it is silent.
		if (enabled && (lengthCounter > 0)) {
			output = (periodMultiplier * volume);
		} else {
			output = 0;
		}
	}

	public final void writeRegister(int address, int value) {

		if (address == 0x400C) {

			registers[0] = value;
			constantVolume = ((value & 0x10) != 0);
			envelopePeriod = (value & 15); 
			// Bit 5 does two jobs: when set, it loops the envelope and also stops the length
			// countdown. A write of 0x3F gives constant volume 15, looping and no length
			// countdown.
			envelopeLoop = ((value & 0x20) != 0);
			lengthEnabled = ((value & 0x20) == 0);
			volume = constantVolume ? envelopePeriod : envelopeVolume;
		} else if (address == 0x400E) {

			registers[2] = value;
			timerPeriod = apu.noisePeriod(value & 15);
			// Bit 7 of the written byte becomes modeFlag, which is 0 or 1 for byte values.
			modeFlag = value >> 7;
		} else if (address == 0x400F) {

			registers[3] = value;
			// The value is passed with bits 3-7 left in place, not shifted down, so
			// apu.lengthFromTable gets 0x08 for a write of 0x0F.
			lengthCounter = apu.lengthFromTable(value & 0xF8);
			// Setting startFlag makes the next clockEnvelope restart the envelope at volume 15.
			startFlag = true;
		}
	}

	public final void setEnabled(boolean enable) {

		enabled = enable;

		// disable the channel by clearing the length counter
		if (!enable) {
			// Enabling the channel again does not restore the length; a 0x400F write must load a
			// new one.
			lengthCounter = 0;
		}

		// the channel only produces sound if the length counter is non-zero
		updateOutput();
	}

	public final int isLengthActive() {

		return ((lengthCounter != 0) && enabled) ? 1 : 0;
	}

	public final void reset() {

		unusedValue = 0;
		timerPeriod = 0;
		enabled = false;
		lengthCounter = 0;
		lengthEnabled = false;
		constantVolume = false;
		envelopeLoop = false;
		unusedFlag = false;
		envelopePeriod = 0;
		envelopeDivider = 0;
		envelopeVolume = 0;
		volume = 0;
		shiftRegister = 1;
		periodMultiplier = 0;
		modeFlag = 0;
		output = 0;
		extraState = 0;
	}
}
