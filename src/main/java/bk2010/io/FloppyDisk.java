package bk2010.io;

import bk2010.ShutdownMonitor;
import bk2010.Shutdownable;
import bk2010.hardware.Timed;
import bk2010.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Emulation of a floppy disk. It models only the data path of a NGMD FDD controller.
 * It can load, store, and read/write data from/to the media, but it has no knowledge
 * of the controller. So it mainly handles the raw stream of MFM words, interpreting
 * certain pieces of the data for a limited integrity check.
 */
public final class FloppyDisk implements Timed, Shutdownable {

	
	// Trackformat (raw) constants
	protected static final int TF_RPS          = 5;				// rotations per second
	/**
	 * Each head's lane holds 3125 words. At 5 rotations per second that is 15625 words per second.
	 */
	protected static final int TF_TRACKLENGTH  = 3125;			// raw track length
	/**
	 * Positions 3110..3124, the last 15 words of a lane, report the index hole in getStatus().
	 */
	protected static final int TF_INDEXPOS     = 3110;			// track position of index hole
	protected static final int TF_AMLENGTH     = 8;				// length of a sector marker
	protected static final int TF_1STIDAM      = 21;			// position of first sector address marker in format field
	protected static final int TF_1STID        = 29;			// position of first ID in format field
	protected static final int TF_1STDATAAM    = 43;			// position of first sector data marker in format field
	protected static final int TF_1STDATA      = 51;			// position of first data word in format field
	/**
	 * Ten sectors of 304 words starting at 21 put the last CRC at word 3043, before the index
	 * position.
	 */
	protected static final int TF_SECTORLENGTH = 304;			// length of ID + DATA block

	// Additional bits in a raw track field
	protected static final int TS_DATAMASK = 0xFFFF;			// mask for 16 bits of data
	/**
	 * These flags sit above the 16 data bits, so raw words returned by getData() can exceed
	 * 0xFFFF.
	 */
	protected static final int TS_MARKER   = 0x10000;			// word is a marker
	protected static final int TS_CRC      = 0x20000;			// word is a CRC

	protected final long cyclesPerWord;							// # of cycles for one word
	protected long subWordCycles;								// residue of cycles less than one word

	protected File imageFile;									// image file connected to FDD
	protected RandomAccessFile imageAccess;						// read/write access to image
	protected long imageSize;									// image file size in bytes
	/**
	 * Both heads lie back to back: head h's lane starts at h * TF_TRACKLENGTH. A head other than 0
	 * or 1 indexes outside the array.
	 */
	protected int[] rawTrack = new int[2 * TF_TRACKLENGTH];		// raw data track to mount
	/**
	 * 2 heads x 10 sectors x 512 bytes, with head 0's sectors first, as one cylinder is laid out
	 * in the image file.
	 */
	protected byte[] imageTrack = new byte[10240];				// image data track to mount

	protected boolean isMounted;								// image file is mounted
	protected boolean readOnly;									// image is read only
	protected int  track;										// current track #
	protected int  trackPos;									// current position in track lane
	protected boolean trackDirty;								// current raw track was modified by writes

	protected boolean wordChanged;								// the current word has changed
	protected boolean isWriting;								// FDD status
	protected boolean writingMarker;							
	protected boolean gotWrite;									// got new data from write path
	protected int  writeData;									// new data self-sync'd to chip
	protected int  lastHead;
	
	protected boolean traceDatapath = false;


	/**
	 * Create the floppy disk with its timing characteristics.
	 * @param clockFrequency disk doesn't know the frequency of the system clock and hence MFM data word clock, so pass this
	 */
	public FloppyDisk(long clockFrequency) {
		// Words per second at 5 rotations, plus a sixteenth. Example: a 3,000,000 Hz clock gives
		// 192, then 192 + 12 = 204 cycles per word.
		long tmp = clockFrequency / (TF_TRACKLENGTH * TF_RPS);
		cyclesPerWord = tmp + (tmp >> 4);
	}
	
	
	protected void initCRC() {
	//FIXME dummy
	}
	
	
	protected void updateCRC(int data) {
	//FIXME dummy
	}
	
	
	protected int getCRC() {
		//FIXME: dummy
		return TS_CRC | TS_DATAMASK;		// FIXME 0xFFFF = no CRC error
	}
	
	
	/**
	 * Writes six zero words, a marker-flagged 0xA1A1 sync word and the marker-flagged type word, 8
	 * words (TF_AMLENGTH) in all. Returns the offset after them.
	 */
	protected int writeAM(int offset, int type) {
		for (int i = 0; i < 6; i++)
			rawTrack[offset++] = 0;
		rawTrack[offset++] = 0x1A1A1;
		rawTrack[offset++] = TS_MARKER | 0xA100 | (type & 0xFF);
		return offset;
	}
	

	/**
	 * Convert the sector image of the current track into a raw MFM stream.
	 * Called after a new track has been loaded from the image file.
	 */
	protected void convertImageTrackToRaw() {
		// Clear for missing sectors
		Arrays.fill(rawTrack, 0x4E4E);
		
		// Every sector of both heads is rebuilt, so a track the image does not cover still gets a
		// full format with zero data.
		for (int sector = 0; sector < 10; sector++) {
			int ofs, tmp;
			for (int head = 0; head < 2; head++) {
				// fill in sector address block (SAB)
				ofs = TF_1STIDAM + sector * TF_SECTORLENGTH + head * TF_TRACKLENGTH;
				ofs = writeAM(ofs, 0xFE);
				initCRC();

				// ### TODO maybe do it more PC110-like and store errors at another disk position
				tmp = head + (track << 8);
				// The cylinder goes in the high byte and the head in the low byte.
				// convertRawTrackToImage() rejects sectors whose value differs from the current
				// track.
				rawTrack[ofs++] = tmp;
				updateCRC(tmp);
				// The high byte is the 1-based sector number. The low byte is size code 2, which
				// the reader insists on.
				tmp = ((sector + 1) << 8) | 0x02;
				rawTrack[ofs++] = tmp;
				updateCRC(tmp);
				rawTrack[ofs++] = getCRC();

				// fill in sector data block (SDB)
				int dataofs = (sector + head * 10) * 512;
				ofs = TF_1STDATAAM + sector * TF_SECTORLENGTH + head * TF_TRACKLENGTH;
				ofs = writeAM(ofs, 0xFB);
				initCRC();
				for (int i = 0; i < 256; i++) {
					// Bytes are packed big-endian: 0x12, 0x34 become 0x1234.
					tmp = (imageTrack[dataofs++] & 0xFF) << 8;
					tmp |= imageTrack[dataofs++] & 0xFF;
					rawTrack[ofs++] = tmp;
					updateCRC(tmp);
				}
				rawTrack[ofs++] = getCRC();
			}
		}
	}
	

	/**
	 * Convert the raw MFM stream into a sector image, doing some limited integrity checking.
	 * The CRC value itself is ignored, only the presence of a CRC word is checked.
	 */
	protected void convertRawTrackToImage() {
		// Sectors the scan does not recover keep the bytes loadTrack() read, so they are written
		// back unchanged. A sector straddling the end of a lane is never found, because the scan
		// does not wrap.
		int word = 0, state = 0;
		int sector = 0;
		boolean reported = false;		// Used to control log output for bad writes
		
		if (traceDatapath) System.out.println("\n\nFDD: Analyzing raw track " + track);
		
		// For both heads
		for (int head = 0; head < 2; head++) {
			if (traceDatapath) System.out.println("Head " + head);
			// State 0 seeks an address marker, 1 checks the three ID words, 2 seeks a data marker,
			// and 3 collects the 256 data words and the CRC.
			state = 0;		// Initialize the state machine
			
			// Scan the complete track
			for (int ofs = 0; ofs < TF_TRACKLENGTH; ofs++) {
				int data = rawTrack[ofs + head * TF_TRACKLENGTH];
				switch (state) {
					
					// Search for a sector marker
					case 0:
						// The 0xA1A1 sync word also carries the marker flag, but its data value
						// does not match here.
						if ((data & TS_MARKER) != 0 && (data & TS_DATAMASK) == 0x0A1FE) {
							state = 1;
							word = 0;
							if (traceDatapath) System.out.println("Found sector address marker");
						}
						break;
						
					// Verify the sector address marker, get the number of the current sector to convert
					case 1:
						switch (++word) {
							case 1:
								if ((data & TS_DATAMASK) != ((track << 8) | head)) {
									if (traceDatapath)
										System.out.println("Invalid cylinder/head");
									else if (!reported) {
										// Only the first broken sector per save is logged.
										reported = true;
										Log.verbose("\nBroken write at track " + track);
									}
									state = 0;
								}
								break;
							case 2:
								if ((data & 0xFF) != 2) {
									if (traceDatapath)
										System.out.println("Invalid sector size");
									else if (!reported) {
										reported = true;
										Log.verbose("\nBroken write at track " + track);
									}
									state = 0;
								}
								else {
									sector = (data & TS_DATAMASK) >> 8;
									if (sector < 1 || sector > 10) {
										if (traceDatapath)
											System.out.println("Invalid sector number");
										else if (!reported) {
											reported = true;
											Log.verbose("\nBroken write at track " + track);
										}
										state = 0;
									}
								}
								break;
							case 3:
								if ((data & TS_CRC) != 0) {
									if (traceDatapath) System.out.println("Found sector " + sector);
									state = 2;
									break;
								}
								// If there is no CRC, fall through to reset
							default:
								state = 0;
								break;
						}
						break;
						
					// Search for a sector data marker
					case 2:
						// A new address marker restarts ID parsing, so a sector without data is
						// dropped. Other markers are ignored.
						if ((data & TS_MARKER) != 0) {		//### allow missing marker?
							data &= TS_DATAMASK;
							if (data == 0x0A1FE) {
								state = 1;
								word = 0;
								if (traceDatapath) System.out.println("Found sector address marker");
							}
							else if (data == 0x0A1FB || data == 0x0A1F8) {
								state = 3;
								word = 0;
								if (traceDatapath) System.out.println("Found sector data marker");
							}
						}
						break;
						
					// Convert a sector data block
					case 3:
						// The 256 data words pass first. The 257th word must carry the CRC flag.
						if (word++ < 256)
							break;
						if ((data & TS_CRC) == 0) {
							//### TODO maybe keep sector even with CRC error
							state = 0;
							if (traceDatapath) System.out.println("No CRC");
							break;
						}
						// A sector found twice overwrites the earlier copy.
						int imageOfs = 512 * (sector - 1 + head * 10);
						// The data words lie just before the CRC. Example: a CRC at 307 means the
						// data is at 51..306.
						int rawOfs = ofs - 256 + head * TF_TRACKLENGTH;
						for (int i = 0; i < 256; i++) {
							int tmp = rawTrack[rawOfs++] & TS_DATAMASK;
							imageTrack[imageOfs++] = (byte)(tmp >> 8);
							imageTrack[imageOfs++] = (byte)tmp;
						}
						state = 0;
						if (traceDatapath) System.out.println("Sector converted");
						break;
						
					// We should never get this far
					default:
						state = 0;
						break;
				}
			}
		}
	}
	

	/**
	 * Flush a modified track to the image file.
	 */
	protected void saveTrack() {
		if (isMounted && !readOnly && trackDirty) {
			convertRawTrackToImage();
			// 10240 bytes per cylinder. With track at most 82 the int product stays at 839,680 or
			// less.
			long ofs = track * 512 * 10 * 2;
			// When the write extends the file, imageSize is refreshed so loadTrack() can read the
			// new part.
			boolean ext = ofs + 10240 > imageSize;
	
			try {
				imageAccess.seek(ofs);
				imageAccess.write(imageTrack);
				if (ext)
					imageSize = imageAccess.length();
			}
			catch (IOException e) {
				Log.error("\nCannot write to disk image");
			}
		}
		// This is cleared even when nothing was written (read-only image or I/O error), so those
		// changes are lost at the next load.
		trackDirty = false;
	}
	

	/**
	 * Build a new raw track data field from the track just selected.
	 */
	protected void loadTrack() {
		// Perform image-to-raw buildup
		Arrays.fill(imageTrack, (byte)0);
		if (isMounted) {
			long ofs = track * 512 * 10 * 2;
			// Past the image end, len is zero or negative and the track stays zero-filled.
			// Example: an 819200-byte image covers tracks 0..79.
			long len = Math.min(10240, imageSize - ofs);
			
			if (len > 0L) {
				try {
					imageAccess.seek(ofs);
					imageAccess.read(imageTrack, 0, (int)len);
				}
				catch (IOException e) {
					Log.error("\nError reading disk image file");
				}
			}
		}
		convertImageTrackToRaw();
		// The raw track now mirrors the image, so there is nothing to write back.
		trackDirty = false;
		if (traceDatapath) System.out.printf("\nFDD: selected track %d\n", track);
	}
	

	/**
	 * Unmount the current image, writing back any pending changes.
	 */
	public void unmountImage() {
		if (isMounted) {
			// Pending raw changes must reach the file before it is closed.
			saveTrack();
			try { imageAccess.close(); }
			catch (IOException e) { e.printStackTrace(); }
		}
		imageAccess = null;
		imageFile   = null;
		imageSize = 0;
		isMounted = false;
		ShutdownMonitor.remove(this);
	}
	

	/**
	 * Mount a floppy disk image.
	 * @param file floppy image file
	 * @param asReadOnly true to force read-only, false to allow r/w
	 * @return true if floppy is mounted
	 */
	public boolean mountImage(File file, boolean asReadOnly) {
		unmountImage();
		try {
			imageFile = file;
			if (asReadOnly || !imageFile.canWrite()) {
				readOnly = true;
				imageAccess = new RandomAccessFile(file, "r");
			}
			else {
				readOnly = false;
				imageAccess = new RandomAccessFile(file, "rw");
			}
			imageSize = imageAccess.length();
			Log.l("\nFDD: Mounted image %s\n", file.getCanonicalFile());
			isMounted = true;
			// isMounted must already be true, because loadTrack() reads only when mounted. The
			// head keeps its current track.
			loadTrack();
		}
		catch (IOException e) {
			imageAccess = null;
			imageFile   = null;
			imageSize   = 0;
			isMounted   = false;
			return false;
		}

		// Register the file to be closed on shutdown
		if (isMounted)
			ShutdownMonitor.add(this);
		return isMounted;
	}

	
	/**
	 * Step the next track.
	 */
	public void stepPlus() {
		// Tracks run 0..82. Save before changing track, because saveTrack() uses track for the
		// file offset.
		if (track < 82) {
			saveTrack();
			track++;
			loadTrack();
		}
	}
	

	/**
	 * Step the previous track.
	 */
	public void stepMinus() {
		if (track > 0) {
			saveTrack();
			track--;
			loadTrack();
		}
	}
	

	/**
	 * Return the current state of the FDD media lines.
	 */
	public int getStatus(int head) {
		int tmp = 0;
		
		if (readOnly) tmp |= 4;
		tmp |= track == 0 ? 1 : 0;		// track00
		if (isMounted && trackPos >= TF_INDEXPOS) tmp |= 0x8000;		// indexhole status

		// While writing, 0x80 means the last data word was committed and 0x4000 means the CRC word
		// went out.
		if (isWriting) {
			if (!gotWrite)
				tmp |= 0x80;		// ready for the next write data
			if (wordChanged && !gotWrite)
				tmp |= 0x4000;		// CRC has been written
		}
		else {
			if (wordChanged)
				tmp |= 0x80;
			// While reading, 0x4000 mirrors the CRC flag of the word under the head.
			if ((rawTrack[trackPos + (head * TF_TRACKLENGTH)] & TS_CRC) != 0)
				tmp |= 0x4000;
		}

		if (traceDatapath)
			System.out.printf("\nFDD: reading status word %08o at track position %d\n", tmp, trackPos);
		
		return tmp;
	}
	

	/**
	 * Read the current word from the FDD raw track data. Should be self-synced
	 * to the controller.
	 * @return the current raw track word, or 0 if no image is mounted
	 */
	public int getData(int head) {
		// Clearing this drops 0x80 in getStatus() until cycles() reaches the next word.
		wordChanged = false;	// by convention this signals the outbound control line
		if (!isMounted)
			return 0x0000;
		if (traceDatapath)
			System.out.printf("\nFDD: reading data word %05x at track position %d\n", rawTrack[trackPos + (head * TF_TRACKLENGTH)], trackPos);
		return rawTrack[trackPos + (head * TF_TRACKLENGTH)];
	}
	

	/**
	 * @return true if the current word is a high-level control marker from media
	 */
	public boolean isMarker(int head) {
		if (!isMounted)
			return false;
		if (traceDatapath)
			System.out.printf("\nFDD: Scanning for marker at track position %d\n", trackPos);
		if ((rawTrack[trackPos + (head * TF_TRACKLENGTH)] & TS_MARKER) != 0)
			return true;
		return false;
	}


	/**
	 * Set writing of current word to marker generation mode.
	 */
	public void setMarker(boolean isMarker) {
		// Leaving marker mode restarts the CRC so it covers only the words after the marker.
		if (writingMarker && !isMarker)
			initCRC();
		writingMarker = isMarker;
		if (traceDatapath)
			System.out.println("\nFDD: writing marker mode set to " + isMarker);
	}
	
	
	public void deferredWrite(int head, int data) {
		data &= 0xFFFF;
		isWriting = true;
		gotWrite = true;
		writeData = data;
		updateCRC(data);
		wordChanged = false;
		lastHead   = head;
		// This is set even on a read-only image, where saveTrack() ignores it.
		trackDirty = true;
		if (traceDatapath)
			System.out.printf("\nFDD: writing data word %05x\n", data);		
	}

	
	/*
	 * Commit pending write data to the raw track. If no new data arrived,
	 * a CRC word is written once, after that the write cycle ends.
	 */
	protected void updateWriteState() {
		if (gotWrite) {
			if (!readOnly) {
				if (traceDatapath)
					System.out.printf("\nFDD: physically writing data word %05x at track position %d\n", writeData, trackPos);				
				// The word lands at the position cycles() has just advanced to.
				rawTrack[trackPos + (lastHead * TF_TRACKLENGTH)] = writeData | (writingMarker ? TS_MARKER : 0);				
			}
			gotWrite = false;
			wordChanged = false;
		}
		else if (!wordChanged) {
			if (!readOnly) {
				if (traceDatapath)
					System.out.printf("\nFDD: physically writing CRC at track position %d\n", trackPos);				
				// The CRC word keeps the marker flag while marker mode is still set.
				rawTrack[trackPos + (lastHead * TF_TRACKLENGTH)] = getCRC() | (writingMarker ? TS_MARKER : 0);
			}
			wordChanged = true;		// the next call ends the write cycle
		}
		else
			isWriting = false;
	}
	

	/**
	 * The main data path timing engine, updates the flip state of the current word.
	 */
	@Override
	public void cycles(long howMany) {
		// Cycles accumulate across calls. Below one word's worth, nothing moves.
		subWordCycles += howMany;
		if (subWordCycles < cyclesPerWord)
			return;
		subWordCycles -= cyclesPerWord;
		
		// Advance to the next word
		trackPos++;
		if (trackPos >= TF_TRACKLENGTH)
			trackPos = 0;
		if (isWriting)
			updateWriteState();
		else
			wordChanged = true;				// tell controller to skip current word
		
		// In case we got more than one word worth cycles, advance immediately
		if (subWordCycles < cyclesPerWord)
			return;
		// Only this second word can commit a write. Words skipped beyond it commit none.
		trackPos++;
		if (trackPos >= TF_TRACKLENGTH)
			trackPos = 0;
		if (isWriting)
			updateWriteState();
		// Adds the remaining whole words, minus the one just stepped. Example: at 204 cycles per
		// word, 700 cycles from zero advance three words and carry 88.
		trackPos = (int)((trackPos + (subWordCycles / cyclesPerWord) - 1) % TF_TRACKLENGTH);
		subWordCycles %= cyclesPerWord;
	}


	/**
	 * Flush any changes made to the in-memory model to the floppy disk image.
	 */
	public void flush() {
		if (isMounted && !readOnly && trackDirty) {
			saveTrack();
		}
	}
	

	/**
	 * Finalization does nothing else than unmounting.
	 */
	@Override
	protected void finalize() throws Throwable {
		unmountImage();
	}

	
	/**
	 * Eventually flush a modified track before emulation shutdown.
	 */
	@Override
	public void shutdown() {
		unmountImage();
	}
}
