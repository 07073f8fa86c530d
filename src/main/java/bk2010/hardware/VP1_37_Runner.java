package bk2010.hardware;

public class VP1_37_Runner
{

	// Inputs (H -> active)
	
	int startaddr = 0xd8; // 8 bits
	
	boolean hgate;
	boolean vgate;
	
	// Internal state
	
	int pc = 0;    // 3 bits
	int va = 0;    // 13 bits
	int lc = 255;  // 8 bits
	
	
	void posedge_orig ()
	{
	}

	void negedge_orig ()
	{
		// A4 - A6
		boolean freez = vgate && (lc & 0x3C) == 0x28;
		// aload is a subset of freez. A reload needs the freeze window plus bit 1 of lc clear.
		boolean aload = freez && (lc & 0x02) == 0x00;
		
		// A7, A8
		boolean tv51 = (pc & 7) != 7 || (va & 0x1f) != 0x1f;
		
		// Output latches
		int va4 = va & 0x0f;
		int va5 = va & 0x10;
		// Everything above bit 4. This is the row part, which steps by 32 per row.
		int va6 = va & ~0x1f;
		
		// Make trivial things now
		
		// C4 - C4
		int pc0 = pc;
        // pc counts 0..7 and wraps. pc0 keeps the value from before the increment, so the nibble
        // step below happens once in every eight calls.
        pc = (pc + 1) & 7;

        // A2 - передача кадра
		if (pc0 == 7) {
			if (va4 == 0x0f && !hgate)
				va5 ^= 0x10;
			va4 = (va4 + 1) & 0x0f;
		}

		// Reloading address with combinational A6 - через 1кГц
		if (aload)
			va6 = (startaddr & 0xff) << 5;
		else if (!tv51 && !freez)
			va6 = (va6 + 32) & 0x1fff;
		
		va = va4 | va5 | va6;

		// A1 - строчные синхроимпульсы в последней строке
        if (pc == 7 && va4 == 0x0f && (hgate || va5 != 0))
        	hgate = !hgate;

        // B2, B3: кадровые синхроимпульсы в последней строке, и гашение в соответствующее время
        if (!tv51 && (lc & 0x3f) == 0 && (vgate || (lc & 0xc0) == 0))
        	vgate = !vgate;
		
		// B4 - B6
		if (!tv51) {
			int lc5 = lc & 0x3f;
			int lc6 = lc & 0x40;
			int lc7 = lc & 0x80;
			
			// lc counts down with borrows between fields. Bit 7 flips when bits 0-6 are all zero.
			// Bit 6 flips when bits 0-5 are zero and vgate is low.
			if ((lc & 0x7f) == 0)
				lc7 ^= 0x80;
		
			// B4, B5
			if (lc5 == 0 && !vgate)
				lc6 ^= 0x40;
		
			// B6
			lc5 = (lc5 - 1) & 0x3f;
			lc = lc5 | lc6 | lc7;
		}
	}
}
