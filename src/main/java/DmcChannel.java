/*
 * Models a sample-playback sound channel that moves a 7-bit output level up or down by one bit of
 * a fetched sample byte on each clock. Register writes at 0x4010-0x4013 and 0x4015 set the
 * playback mode, IRQ state, direct output level, sample start address and sample length. Each
 * clock uses one bit of sampleBuffer. After eight clocks startSample fetches the next byte through
 * apu.nes.memory, calls the CPU stall and, in mode 2, raises irqFlag when the last byte is read.
 * While irqFlag is set, every clock calls triggerIrq. readState and writeState move the fields in
 * one fixed order, so the two lists must stay in step.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DmcChannel {

    public Apu apu;
    public boolean enabled;
    public boolean outputActive;
    public boolean irqFlag = false;
    public int mode;
    public int timerPeriod;
    public int bitCounter;
    public int deltaCounter;
    public int sampleAddress;
    public int currentAddress;
    public int sampleLength;
    public int bytesRemaining;
    public int tempValue;
    public int sampleAddressRaw;
    public int sampleLengthRaw;
    public int shiftRegister;
    public int outputLevel;
    public int lowBit;
    public int sampleBuffer;

    public final void readState(InputStream in) throws IOException, StateFormatException {

        // A flag counts as true only when its byte is exactly 0xFF, the value writeState emits for
        // true.
        enabled = (in.read() == 0xFF);
        outputActive = (in.read() == 0xFF);
        irqFlag = (in.read() == 0xFF);
        mode = StateIo.readInt(in);
        timerPeriod = StateIo.readInt(in);
        bitCounter = StateIo.readInt(in);
        deltaCounter = StateIo.readInt(in);
        sampleAddress = StateIo.readInt(in);
        currentAddress = StateIo.readInt(in);
        sampleLength = StateIo.readInt(in);
        bytesRemaining = StateIo.readInt(in);
        tempValue = StateIo.readInt(in);
        sampleAddressRaw = StateIo.readInt(in);
        sampleLengthRaw = StateIo.readInt(in);
        shiftRegister = StateIo.readInt(in);
        outputLevel = StateIo.readInt(in);
        lowBit = StateIo.readInt(in);
        sampleBuffer = StateIo.readInt(in);
    }

    public final void writeState(OutputStream out) throws IOException {

        out.write(enabled ? 0xFF : 0);
        out.write(outputActive ? 0xFF : 0);
        out.write(irqFlag ? 0xFF : 0);
        StateIo.writeInt(out, mode);
        StateIo.writeInt(out, timerPeriod);
        StateIo.writeInt(out, bitCounter);
        StateIo.writeInt(out, deltaCounter);
        StateIo.writeInt(out, sampleAddress);
        StateIo.writeInt(out, currentAddress);
        StateIo.writeInt(out, sampleLength);
        StateIo.writeInt(out, bytesRemaining);
        StateIo.writeInt(out, tempValue);
        StateIo.writeInt(out, sampleAddressRaw);
        StateIo.writeInt(out, sampleLengthRaw);
        StateIo.writeInt(out, shiftRegister);
        StateIo.writeInt(out, outputLevel);
        StateIo.writeInt(out, lowBit);
        StateIo.writeInt(out, sampleBuffer);
    }

    public DmcChannel(Apu apu) {

        this.apu = apu;
    }

    public final void clock() {

        if (outputActive) {
            // step the delta counter by the current sample bit, within 0..63
            if ((sampleBuffer & 1) == 0) {
                if (deltaCounter > 0) deltaCounter--;
            } else {
                if (deltaCounter < 63) deltaCounter++;
            }

            // update the output level and shift out the used bit
            outputLevel = enabled ? (deltaCounter << 1) + lowBit : 0;
            // Shifting right puts the next bit into bit 0 for the following clock, so each byte is
            // used least significant bit first.
            sampleBuffer >>= 1;
        }

        // decrement the bit counter
        bitCounter--;

        // check for the end of the channel's cycle
        if (bitCounter <= 0) {
            // Output is marked inactive before the fetch. If no bytes remain, it stays inactive
            // and the delta counter holds its value for the next eight clocks.
            outputActive = false;
            startSample();

            // After reset bitCounter is 0, so the first clock goes straight to a fetch. From then
            // on a fetch happens once every 8 clocks.
            bitCounter = 8;
        }

        // signal an interrupt while the irq flag is set
        if (irqFlag)
            apu.nes.cpu.triggerIrq();
    }

    private void startSample() {

        // restart the sample in loop mode
        if ((bytesRemaining == 0) && (mode == 1)) {
            // In mode 1 an exhausted sample restarts from its start address, so it repeats for as
            // long as the mode stays 1.
            currentAddress = sampleAddress;
            bytesRemaining = sampleLength;
        }

        if (bytesRemaining > 0) {
            readNextByte();

            // if the sample is exhausted and irqs are enabled then set the pending irq flag
            if ((bytesRemaining == 0) && (mode == 2)) {

                // The flag is set only in mode 2, and only on the read that takes bytesRemaining
                // to 0. It stays set until a 0x4010 write with bit 7 clear, or any 0x4015 write,
                // clears it.
                irqFlag = true;
            }
        }
    }

    private void readNextByte() {

        sampleBuffer = apu.nes.memory.read(currentAddress);

        apu.nes.cpu.stall(4);

        bytesRemaining--;
        currentAddress++;
        // Past 0xFFFF the fetch address wraps to 0x8000, not to 0.
        if (currentAddress > 0xFFFF) {
            currentAddress = 0x8000;
        }
        outputActive = true;
    }

    public final void writeRegister(int address, int value) {

        if (address == 0x4010) {

            // Bits 6-7 select the mode: 0 gives mode 0, any value with bit 6 set (1 or 3) gives
            // mode 1, and 2 gives mode 2. For example 0xC0 >> 6 = 3 selects mode 1, and 0x80
            // selects mode 2.
            if ((value >> 6) == 0) {
                mode = 0;
            } else if (((value >> 6) & 1) == 1) {
                mode = 1;
            } else if ((value >> 6) == 2) {
                mode = 2;
            }

            if ((value & 0x80) == 0) {
                irqFlag = false;
            }

            // The low four bits select the rate through apu.dmcPeriod.
            timerPeriod = apu.dmcPeriod(value & 0x0F);

        } else if (address == 0x4011) {

            // Bits 1-6 go to the delta counter and bit 0 to lowBit, so (deltaCounter << 1) +
            // lowBit rebuilds the low seven bits. A write of 0x55 gives 42 and 1, which is an
            // output of 85.
            deltaCounter = (value >> 1) & 63;
            lowBit = value & 1;

            if (apu.directLoad) {
                outputLevel = (deltaCounter << 1) + lowBit;
            }

        } else if (address == 0x4012) {

            // The address is 0xC000 + value * 64, so value 0x10 gives 0xC400.
            sampleAddress = (value << 6) | 0xC000;
            currentAddress = sampleAddress;
            sampleAddressRaw = value;

        } else if (address == 0x4013) {

            // The length is value * 16 + 1 bytes, so 0 still plays one byte and 0xFF plays 4081.
            sampleLength = (value << 4) + 1;
            bytesRemaining = sampleLength;
            sampleLengthRaw = value;

        } else if (address == 0x4015) {
            // Bit 4 clear stops playback by zeroing the remaining count. Bit 4 set restarts the
            // sample from its start address.
            if (((value >> 4) & 1) == 0) {
                bytesRemaining = 0;
            } else {
                currentAddress = sampleAddress;
                bytesRemaining = sampleLength;
            }

            irqFlag = false;
        }
    }

    public final void setEnabled(boolean enable) {

        // reload the sample length when the channel is switched on
        if (!enabled && enable)
        {
            // Only an off-to-on change reloads the length; the fetch address is left where it was.
            bytesRemaining = sampleLength;
        }

        enabled = enable;
    }

    public final int isActive() {

        // Returns 1 or 0 instead of a boolean. The result is 1 only while bytes remain and the
        // channel is enabled.
        return ((bytesRemaining != 0) && enabled) ? 1 : 0;
    }

    public final int getIrqFlag() {
        return irqFlag ? 1 : 0;
    }

    public final void reset() {

        enabled = false;
        irqFlag = false;
        mode = 0;
        timerPeriod = 0;
        bitCounter = 0;
        deltaCounter = 0;
        sampleAddress = 0;
        currentAddress = 0;
        sampleLength = 0;
        bytesRemaining = 0;
        shiftRegister = 0;
        outputLevel = 0;
        lowBit = 0;
        tempValue = 0;
        sampleAddressRaw = 0;
        sampleLengthRaw = 0;
        sampleBuffer = 0;
    }
}
