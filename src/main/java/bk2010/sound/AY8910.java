package bk2010.sound;

import java.util.Arrays;

/**
 * AY8910, or YM2149 chip emulation.
 * Three independent tone blocks, a noise generator driven by a 17-bit LFSR
 * and an envelope generator, mixed into a single output channel.
 */

public final class AY8910 implements SoundProvider {

//// Timing constants ///////////////////////////////////////////////////////////
// Also used for interpolating output waveform.

private int xCps;		// source cycles per sample 
private int xSubPos;			// sample phase fixed point value

private static final int xScale = 1<<6;

//// Main counter ////
// All generators advance whenever bit 4 of cycles toggles, i.e. every 16 cycles.
private int cycles = 0;
private int keep = 0;


//// 16 chip internal registers ////
private int[] ayRegs = new int[16];
/**
 * -1 means no register is selected, and writeReg ignores data until setRegIndex picks 0..15.
 */
private int selectedReg = -1;

/**
 * Level for each 4-bit amplitude: 0 is silence and 0xf is full scale 65535. Three channels at full
 * scale sum to 196605.
 */
private static final int[] vol;

static {
	vol = new int[16];
	
	vol[0x0] =       0;

	vol[0x1] =     836;
	vol[0x2] =    1212;
	vol[0x3] =    1773;
	vol[0x4] =    2619;
	
	vol[0x5] =    3875;
	vol[0x6] =    5397;
	vol[0x7] =    8823;
	vol[0x8] =   10392;

	vol[0x9] =   16706;
	vol[0xa] =   23339;
	vol[0xb] =   29292;
	vol[0xc] =   36969;

	vol[0xd] =   46421;
	vol[0xe] =   55195;
	vol[0xf] =   65535;
	}

//// 3 Tone counters ////  
private int[] tones = new int[3];
private int[] toneCntrs = new int[3];
/**
 * Each entry is always 0 or -1, so it can be ANDed with a volume as a mask.
 */
private int[] toneToggles = new int[3];


//// Envelope generator ////
private int envelopePeriod; // set from regs
private int envelopeCntr; // counts during cycles when (cycles & 0xf) == 0
private int envelope; // values go 0.15 and back to 0...0.(shape&1)
private int negEnvelope; // flipped during attack
private boolean sustain;

//// Noise generator ////
private int noiseSR = 0xFFFF;
private int noisePeriod;
private int noiseCntr;
private boolean prescaleNoise;

private int mix; // this variable holds currently produced sample pre-mixed
// through all channels during signal waveform regeneration.


//// Register defns ////
protected static final int REG_A_FINE = 0;
protected static final int REG_A_COARSE = 1;
protected static final int REG_B_FINE = 2;
protected static final int REG_B_COARSE = 3;
protected static final int REG_C_FINE = 4;
protected static final int REG_C_COARSE = 5;
protected static final int REG_NOISE = 6;
protected static final int REG_MIXER = 7;
protected static final int REG_AMP_A = 8;
protected static final int REG_AMP_B = 9;
protected static final int REG_AMP_C = 10;
protected static final int REG_ENV_FINE = 11;
protected static final int REG_ENV_COARSE = 12;
protected static final int REG_ENV_SHAPE = 13;

//// Some bit defns ////
protected static final int ENV_HOLD = 1;
protected static final int ENV_ALTERNATE = 1<<1;
protected static final int ENV_ATTACK = 1<<2;
protected static final int ENV_CONTINUE = 1<<3;

public AY8910( float cyclesPerSample ) {
	xCps = Math.round( cyclesPerSample * xScale );
	
	Arrays.fill( toneToggles, 0 );
	}



// the LFSR shifts only on every second call
private void updateNoise() {
	prescaleNoise = !prescaleNoise;
	if ( !prescaleNoise ) return;
	
	// Feedback is bit 0 XOR bit 3, inserted at bit 17. The shift moves it to bit 16, keeping the
	// register 17 bits wide.
	noiseSR ^= (noiseSR & 1 ^ noiseSR>>3 & 1) << 17;
	noiseSR >>= 1;
	}

public void nextCycle() {

	//// Master clock runs here ////
	int oldcycles = cycles++;
	// Bit 4 of changed is set once every 16 calls, and that sets the rate of every generator
	// below.
	int	changed = oldcycles ^ cycles;

	// tone generators sweep their counters; when each counter hits its
	// period, flip the corresponding binary divider and reset the counter.
	if ( ( changed & 0x10 ) != 0 ) {
		for ( int i = 0; i < 3; i++ ) {
			int tmp = ++toneCntrs[i];
			// Uses >= so periods 0 and 1 both toggle on every tick.
			if ( tmp >= tones[i] ) {
				toneCntrs[i] = 0;
				toneToggles[i] ^= -1;
				}
			}
		
		//// Noise generator ///
		noiseCntr++;
		if ( noiseCntr >= noisePeriod ) {
			noiseCntr = 0;
			updateNoise();
			}

		//// Envelope generator ////
		if ( ( changed & 0x10 ) != 0 && ++envelopeCntr >= envelopePeriod ) {
			envelopeCntr = 0;
			
			// On wrap, a shape without CONTINUE sits at 0. ALTERNATE reverses direction. HOLD
			// freezes, and its extra flip picks the held level: with attack alone the output ramps
			// 0..15 and then stays at 15.
			if ( !sustain ) {
				envelope++;
				envelope &= 0xf;
				if ( envelope == 0 ) {
					int shape = ayRegs[ REG_ENV_SHAPE ];
					
					if ( ( shape & ENV_CONTINUE ) == 0 ) {
						sustain = true;
						negEnvelope = 0;
						}
					else {
						if ( ( shape & ENV_ALTERNATE ) != 0 )
							negEnvelope ^= 0xf;
						if ( ( shape & ENV_HOLD ) != 0 ) {
							sustain = true;
							negEnvelope ^= 0xf;
							}
						}
					}
				}			
			}
	
		// build mixed volume
		mix = 0;
		for ( int chan = 0; chan < 3; chan++ ) {
			// Mixer bits are active low. A cleared tone bit gates by the tone toggle, and a
			// cleared noise bit mutes while LFSR bit 0 is zero. With both bits set the channel is
			// always on.
			int isOn = -1;
			
			if ( ( ayRegs[ REG_MIXER ] & 1<<chan ) == 0 )
				isOn = toneToggles[chan];
			
			if (
					( ayRegs[ REG_MIXER ] & 8<<chan ) == 0
					&& ( noiseSR & 1 ) == 0
				)
				isOn = 0;
			
			int amp = ayRegs[ REG_AMP_A + chan ];
				// Bit 4 of an amplitude register replaces the fixed level with the envelope level.
				if ( ( amp & 0x10 ) == 0 )
					amp &= 0xf;
				else
					amp = envelope ^ negEnvelope;
			mix += vol[ amp ] & isOn;
			}
		}
	
	}

@Override
public int nextSample() {

	// The weights added below always total xCps, so dividing by xCps gives the average mix over
	// the sample.
	int acc = keep;
	
	if ( xSubPos + xCps >= xScale ) {
		
		int fixRem = xCps;

		int step = xScale - xSubPos;
	
		acc += mix * step;
		fixRem -= step;
		nextCycle();

		while ( fixRem >= xScale ) {
			acc += mix * xScale;
			fixRem -= xScale;
			nextCycle();
			}

		xSubPos = fixRem;
		acc += mix * fixRem;
		}
	else {
		acc += mix * xCps;
		xSubPos += xCps;
		}

	keep = 0;

	// The maximum mix of 196605 divides down to 12287, and subtracting 0x1800 (6144) centres the
	// output at about -6144..6143.
	return acc / (xCps*16)
			- 0x1800;
	}


public void setRegIndex( int reg ) { selectedReg = reg; }
public void writeReg( byte data ) {
	
	if ( selectedReg < 0 || selectedReg >= 16 ) return;
	
	// Stored unsigned, 0..255.
	ayRegs[selectedReg] = data & 0xFF;
	
	
	//// Do something to live register if needed immediately
	if ( selectedReg >= REG_A_FINE && selectedReg <= REG_C_COARSE ) {
		// Tone periods are 12 bits: the fine byte plus the low 4 bits of the coarse byte.
		for ( int i = 0; i<3; i++ )
			tones[i] = ( ayRegs[2*i] | ( ayRegs[2*i+1]<<8 ) )
				&	0xfff;
		}
	
	else
	if ( selectedReg == REG_ENV_COARSE
		|| selectedReg == REG_ENV_FINE )
		envelopePeriod = (
				ayRegs[ REG_ENV_FINE ]
				| ( ayRegs[ REG_ENV_COARSE ]<<8 )
				);
	
	else
	if ( selectedReg == REG_NOISE ) {
		// Five-bit period, doubled: 0x1F gives 62.
		data &= 0b11111;
		noisePeriod = data * 2;
		}
	
	else
	if ( selectedReg == REG_ENV_SHAPE ) {
		// restart envelope generator
		envelope = 0;
			// Without ATTACK the envelope starts at 15 (0 XOR 0xf) and falls.
			if ( ( data & ENV_ATTACK ) == 0 )
				negEnvelope = 0xf;
			else
				negEnvelope = 0;
		sustain = false;
		
		// Primes the counter so the envelope steps on the very next tick.
		envelopeCntr = envelopePeriod;
		}
	
	}

/**
 * Prints 64 envelope levels for each of the 16 shapes. The stepping copies nextCycle and must be
 * kept in step with it.
 */
public static void main( String args[] ) {

	for ( int shape = 0; shape < 16; shape++ ) {
		
	System.out.print( Integer.toHexString( shape ) + ": " );
	int envelope = 0;
	int negEnvelope;
		if ( ( shape & ENV_ATTACK ) == 0 )
			negEnvelope = 0xf;
		else
			negEnvelope = 0;
	boolean sustain = false;

	for( int i = 0; i < 64; i++ ) {
		System.out.print(  Integer.toHexString(
				envelope ^ negEnvelope
				)  );
		System.out.append(' ');
		if ( !sustain ) {
			envelope++;
			envelope &= 0xf;
			if ( envelope == 0 ) {
				
				if ( ( shape & ENV_CONTINUE ) == 0 ) {
					sustain = true;
					negEnvelope = 0;
					}
				else {
					if ( ( shape & ENV_ALTERNATE ) != 0 )
						negEnvelope ^= 0xf;
					if ( ( shape & ENV_HOLD ) != 0 ) {
						sustain = true;
						negEnvelope ^= 0xf;
						}
					}
				}			
			}
		}
		
	System.out.println();
	}

}

}
