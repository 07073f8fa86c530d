package bk2010.hardware.bus.registers;

import bk2010.hardware.TimeSource;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSlave;

// Base address=0177706(Начальные данные)
// Base address+2=0177710(Данные)
// Base address+4=0177712(Режим)

public final class CPUTimer implements QBusSlave
{
    private static final int TMR_STOP          = 1<<0;
    private static final int TMR_WRAPAROUND    = 1<<1;
    private static final int TMR_EXPIRECHECK   = 1<<2;
    private static final int TMR_SINGLEPASS    = 1<<3;
    private static final int TMR_RUN           = 1<<4;
    private static final int TMR_DIV16         = 1<<5;
    private static final int TMR_DIV4          = 1<<6;
    private static final int TMR_EXPIRED       = 1<<7; // Set by hardware on timer expire

    private short start = 0x1200;
    private short count = (short) 0xFFFF;
    private short config = (short) 0xFF00;

    private long cycles = 0;
    /**
     * Cycles per count step. The default is 128, and setConfig multiplies it by 4 and/or 16.
     */
    private long period = 128;
    private TimeSource timeSource = null;

    // QBusSlave purpose

    @Override
    public int getBaseAddress()
    {
        // Register addresses are octal.
        return 0177706;
    }

    @Override
    public int getNumWords()
    {
        return 3;
    }

    @Override
    public boolean gotInterrupt()
    {
        return false;
    }

    @Override
    public byte interruptVector()
    {
        return 0;
    }

    @Override
    public boolean readWord(int addr, QBusReadDTO result, boolean opcode)
    {
        // Every access first brings count up to date, so reads see the current value.
        updateTimer();

        switch (addr)
        {
            case 0177706:
                result.value = start;
                return true;
            case 0177710:
                result.value = count;
                return true;
            case 0177712:
                result.value = config;
                return true;
        }

        return false;
    }

    @Override
    public boolean writeByteAsWord(int addr, short data)
    {
        // Byte writes only advance the timer and change no register.
        updateTimer();
        return true;
    }

    @Override
    public boolean writeWord(int addr, short data)
    {
        updateTimer();

        switch (addr)
        {
            case 0177706:
                start = data;
                return true;
            case 0177710:
                // This is a count register, user application can't write in it
                return true;
            case 0177712:
                setConfig(data);
                return true;
        }

        return false;
    }

    @Override
    public void reset()
    {
        start = 0x1200;
        count = (short) 0xffff;
        config = (short) 0xff00;
    }

    // Timer logic

    private void setConfig(short data)
    {
        // The base is 128 cycles per tick. DIV4 gives 512, DIV16 gives 2048, and both together
        // give 8192.
        int tmp = 128;

        if ((data & TMR_DIV4) != 0)
            tmp *= 4;

        if ((data & TMR_DIV16) != 0)
            tmp *= 16;

        period = tmp;
        // Any config write reloads the counter from start. The high byte always reads back as
        // ones.
        count = start;
        config = (short) (data | 0xFF00);
    }

    /**
     * Advances the counter by the number of whole periods
     * elapsed since the last update.
     */
    private void updateTimer()
    {
        // Period didn't pass yet (no ticks)?
        long now = timeSource.getCycles();
        // Only whole periods are consumed. The remainder stays between cycles and now for the next
        // call.
        if (now - cycles < period)
            return;

        long periods = (now - cycles) / period;
        cycles += periods * period;

        // Timer stopped?
        if ((config & TMR_STOP) != 0)
        {
            // Reset count and don't run
            count = start;
            // While stopped, elapsed periods are still consumed, but count stays at start.
            return;
        }

        // Timer not started?
        if ((config & TMR_RUN) == 0)
            return;

        // Counter expired?
        if (periods >= (count & 0xffff))
        {
            // Notify that we've wraped
            if ((config & TMR_EXPIRECHECK) != 0)
                config |= TMR_EXPIRED;

            // No free wraparound? (Normal mode: reload from start)
            if ((config & TMR_WRAPAROUND) == 0)
            {
                // User intent single pass?
                if ((config & TMR_SINGLEPASS) != 0)
                {
                    // Clear run bit
                    config &= ~TMR_RUN;

                    // Load start, and wait till something changes
                    count = start;
                    return;
                }

                // Timer running in 0-0xffff interval?
                if (start == 0)
                {
                    // In this case decrement can wrap counter correctly
                    count -= periods;
                    // With start 0 the 16-bit short wraps by itself. For example, count 3 minus 5
                    // periods gives 0xFFFE.
                    return;
                }

                // Timer must be wrapped about start count
                count = (short) (start - (periods - (count&0xffff)) % (start&0xffff));
                // Example of the reload above: start 100, count 10 and periods 25 give 100 - 15 %
                // 100 = 85.
                return;
            }
        }

        // This covers a counter that has not expired and free wraparound mode. It is a plain
        // decrement modulo 2^16.
        count -= periods;
    }

    public void setTimeSource(TimeSource source)
    {
        timeSource = source;
    }
}
