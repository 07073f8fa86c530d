/*
 * Turns 16-bit instruction words, read from emulated memory through a QBusProxy, into assembler
 * text, control-flow classes and instruction lengths. Each of the three entry points looks the
 * word up in K1801VM1.opdec to get an index into asmTpl, the table of mnemonic templates. disasm
 * expands the template's $-placeholders into operand text. length counts the extension words the
 * operands need. classify reports branch and call destinations for tracing. No state is kept
 * between calls; each call allocates its own QBusReadDTO and builders.
 */
package bk2010.hardware.cpu;

import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.bus.QBusReadDTO;

/**
 * Disassembler static routines set
 *
 * Memory is read through the QBusProxy given as argument.
 */
public final class Disasm {
    /**
     * Result of classify: BRANCH, DIRECTJUMP and DIRECTCALL come with a target address, while the
     * INDIRECT kinds depend on register contents at run time.
     */
    public static enum InsnClass {
        INVALID, SIMPLE, BRANCH, DIRECTJUMP, INDIRECTJUMP, DIRECTCALL, INDIRECTCALL, RETURN
    };

    /**
     * Indexed by the value opdec gives for an instruction word; the trailing comments give the
     * index ranges. A '$' plus one letter is an operand placeholder: d and s are the destination
     * (bits 5..0) and source (bits 11..6) mode/register fields, b a signed 8-bit branch offset, c
     * the condition-code bits, e the register in bits 8..6, m a 6-bit MARK count, o the 6-bit SOB
     * offset, r the register in bits 2..0, t an 8-bit trap number. length inspects only d and s.
     */
    protected static final String asmTpl[] = {
            "Unknown", "???", "Dummy", "HALT", "WAIT", "RTI", "BPT", "IOT", "RESET", "RTT", "START", "S(TEP)",
            // 0..11
            "JMP $d", "RTS $r", "SE$c", "CL$c", "SWAB $d", "BR $b", "BNE $b", "BEQ $b", "BGE $b", "BLT $b", "BGT $b",
            "BLE $b", // 12..23
            "JSR $e,$d", "CLR $d", "COM $d", "INC $d", "DEC $d", "NEG $d", "ADC $d", "SBC $d", "TST $d", "ROR $d",
            "ROL $d", "ASR $d", "ASL $d", "MARK $m", "SXT $d", "MOV $s,$d", "CMP $s,$d", "BIT $s,$d", "BIC $s,$d",
            "BIS $s,$d", "ADD $s,$d", "XOR $e,$d", // 24..45
            "SOB $e,$o", "BPL $b", "BMI $b", "BHI $b", "BLOS $b", "BVC $b", "BVS $b", "BCC $b", "BCS $b", "EMT $t",
            "TRAP $t", // 46..56
            "CLRB $d", "COMB $d", "INCB $d", "DECB $d", "NEGB $d", "ADCB $d", "SBCB $d", "TSTB $d", "RORB $d",
            "ROLB $d", "ASRB $d", "ASLB $d", "MTPS $d", "MFPS $d", "MOVB $s,$d", "CMPB $s,$d", "BITB $s,$d", "BICB $s,$d",
            "BISB $s,$d", "SUB $s,$d" // 57..76
    };

    /**
     * Register numbers 6 and 7 print as SP and PC.
     */
    protected static final String regNames[] = { "R0", "R1", "R2", "R3", "R4", "R5", "SP", "PC" };

    /**
     * The index is not checked, so it must be 0..7 or an ArrayIndexOutOfBoundsException follows.
     */
    public static final String getRegName(int index) {
        return regNames[index];
    }

    /**
     * Writes the low 16 bits as exactly six octal digits, three bits at a time from bit 15 down,
     * so the first digit is only 0 or 1: 0xFFFF gives 177777 and 8 gives 000010.
     */
    private static void printOctal(int val, StringBuilder sb) {
        for (int i = 15; i >= 0; i-= 3)
            sb.append((char)('0'+((val & 0xFFFF) >> i & 7)));
    }

    /**
     * Same six-digit format, but a negative value becomes '-' followed by its magnitude, so -4
     * gives -000004.
     */
    private static void printSignedOctal(int val, StringBuilder sb) {
        if (val < 0) {
            sb.append('-');
            val = -val;
        }
        for (int i = 15; i >= 0; i-= 3)
            sb.append((char)('0'+((val & 0xFFFF) >> i & 7)));
    }

    /**
     * With full set, the text is prefixed by the address and the instruction word in octal, and
     * every extension word an operand consumed is listed below on its own line with its address.
     * Branch and SOB offsets follow as a ' ; (offset)' trailer. An unreadable instruction word
     * yields a fixed message instead.
     */
    public static final String disasm(QBusProxy mem, short addr, boolean full) {
    	StringBuilder sb = new StringBuilder(30);
    	// Gathers branch and SOB offsets, which are appended only after the whole template is
    	// expanded.
    	StringBuilder comment = new StringBuilder(30);
        // Two slots suffice because a template holds at most one s and one d operand.
        int immWordsNum = 0;
        short[] immWords = new short[2];
        QBusReadDTO dto = new QBusReadDTO();

        if (full) {
            printOctal(addr, sb);
            sb.append(": ");
        }

        // Read Command
        if (mem.readWord(addr, dto, false) == false) {
            sb.append("--- Unreadable memory location ---");
            return sb.toString();
        }
        short insn = dto.value;
        if (full) {
            printOctal(insn, sb);
            sb.append("  ");
        }

        // Masking to the unsigned value keeps a negative short from producing a negative array
        // index.
        int op = K1801VM1.opdec[insn & 0xFFFF];

        for (int i=0; i < asmTpl[op].length(); i++) {
            char c = asmTpl[op].charAt(i);
            if (c != '$') {
                sb.append(c);
                continue;
            }
            // The ++i consumes the placeholder letter so the loop resumes after it.
            switch (c = asmTpl[op].charAt(++i)) {

            case 'b': // Branch target
                // Target is the next address plus twice the sign-extended low byte. At 001000 with
                // low byte 0376 (-2), it is 001000 + 2 - 4 = 000776, and the trailer reads
                // (-000004).
                printOctal(addr + 2 + ((byte)insn)*2, sb);
                comment.append('(');
                printSignedOctal((byte)insn * 2, comment);
                comment.append(')');
                break;

            case 'c': // Condition code mnemonic
                // With no flag bits the mnemonic becomes NOP by replacing the SE or CL already
                // written. Otherwise bits 3..0 add N, Z, V and C in that order, so low bits 1010
                // give SENV or CLNV.
                if ((insn & 0x0F) == 0) {
                    sb.replace(sb.length()-2, sb.length(), "NOP");
                    break;
                }
                if ((insn & 0x08) != 0) {
                    sb.append('N');
                }
                if ((insn & 0x04) != 0) {
                    sb.append('Z');
                }
                if ((insn & 0x02) != 0) {
                    sb.append('V');
                }
                if ((insn & 0x01) != 0) {
                    sb.append('C');
                }
                break;

            case 'd':
            case 's':
                // Operand class - Destination or Source
                int mode;
                if (c == 's') {
                    // Either field ends up as a 6-bit octal value mr, with the mode in the high
                    // digit and the register in the low one.
                    mode = insn >> 6;
                } else {
                    mode = insn;
                }
                mode &= 077;
                String left, right;
                // Bit 010 is the deferred flag. Once it is printed as '@' and cleared, every
                // deferred mode is handled like its plain counterpart.
                if ((mode & 010) != 0) {
                    sb.append('@');
                    mode &= ~010;
                }

                // Immediate and relative special cases:
                if (mode == 027) {
                    // Mode 27 is (PC)+ and prints as #n; when it started as 37, the '@' already
                    // written gives @#n.
                    sb.append('#'); // Just write # before immediate address;
                } else if (mode == 067) {
                    // Relative mode has no prefix; for relative deferred the '@' is already written.
                } else {
                    // Modes 0r, 2r, 4r and 6r give Rn, (Rn)+, -(Rn) and X(Rn), with X being the
                    // next extension word printed ahead of the register.
                    switch (mode & 070) {
                    case 000:
                        left = "";
                        right = "";
                        break;
                    case 020: // (Rn)+
                        left = "(";
                        right = ")+";
                        break;
                    case 040:
                        left = "-(";
                        right = ")";
                        break;
                    case 060:
                        left = "(";
                        right = ")";
                        // The slot is counted before the read, so the word's address is addr plus
                        // twice the count: addr+2 for the first extension word and addr+4 for the
                        // second.
                        immWords[immWordsNum++] = -1;
                        if (mem.readWord((short)(addr + immWordsNum*2), dto, false) == false) {
                            sb.append("(Immediate operand unreadable)");
                            break;
                        } else {
                            immWords[immWordsNum-1] = dto.value;
                            printOctal(dto.value, sb);
                            break;
                        }
                    default:
                        left = "";
                        right = "";
                    }
                    sb.append(left);
                    sb.append(regNames[mode & 7]);
                    sb.append(right);
                    // continue skips the extension-word code below, which serves only modes 27 and
                    // 67.
                    continue;
                }
                // Immediate and relative modes read the following word
                immWords[immWordsNum++] = -1;
                if (mem.readWord((short)(addr + immWordsNum*2), dto, false) == false) {
                    sb.append("(Immediate operand unreadable)");
                    break;
                } else {
                    immWords[immWordsNum-1] = dto.value;
                	short imm = dto.value;
                    // The relative value is counted from the address after its extension word. A
                    // JMP at 001000 with extension word 000010 prints 001000 + 2 + 2 + 010 =
                    // 001014.
                    if (mode == 067) // Relative mode needs to add address of relative location
                        imm += addr + immWordsNum*2 + 2;
                    printOctal(imm, sb);
                    break;
                }

            case 'e':
                // Register from the source field
                sb.append(regNames[(insn >> 6) & 7]);
                break;

            case 'm':
                // Mark parameter
                printOctal(insn & 077, sb);
                break;

            case 'o':
                // Offset and target
                printOctal(addr - (insn & 077)*2 + 2, sb);
                comment.append('(');
                printSignedOctal(-(insn & 077)*2, comment);
                comment.append(')');
                break;

            case 'r':
                // Register
                sb.append(regNames[insn & 7]);
                break;

            case 't':
                // Trap call number
                printOctal(insn & 0xFF, sb);
                break;

            default:
                // Reached only when a template uses a letter not handled above.
                sb.append("(Unknown operand class '").append(c).append("' )");
                break;
            }
        }
        
        if (comment.length() > 0) {
        	sb.append(" ; ").append(comment);
        }
        // A slot whose read failed still holds -1 and is listed as 177777.
        if (full) {
            sb.append('\n');
            for (int i=0; i < immWordsNum; i++) {
                printOctal(addr+2+i*2, sb);
                sb.append(": ");
                printOctal(immWords[i], sb);
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Classifies the instruction at addr for control-flow tracing. target is written only when a
     * branch, SOB, or a JMP/JSR with an @#n or relative operand gives a known destination. An
     * instruction or extension word that cannot be read is INVALID.
     */
    public static final InsnClass classify(QBusProxy mem, short addr, QBusReadDTO target)
    {
        QBusReadDTO dto = new QBusReadDTO();
        if (mem.readWord(addr, dto, false) == false) {
            return InsnClass.INVALID;
        }

        short insn = dto.value;
        // Indices 0..3 (Unknown, ???, Dummy, HALT) all count as INVALID, so a trace also stops at
        // HALT.
        int op = K1801VM1.opdec[insn & 0xFFFF];

        // Check command for validity
        if (op <= 3)
            return InsnClass.INVALID;

        switch (op) {

        default: 
            return InsnClass.SIMPLE;

        case 17: // BR
            // The sign-extended low byte is doubled and added to the next address: BR at 001000
            // with low byte 003 gives 001010.
            target.value = (short) (addr + 2 + (byte)insn*2);
            return InsnClass.DIRECTJUMP;

        case 18: // BNE
        case 19: // BEQ
        case 20: // BGE
        case 21: // BLT
        case 22: // BGT
        case 23: // BLE

        case 47: // BPL
        case 48: // BMI
        case 49: // BHI
        case 50: // BLOS
        case 51: // BVC
        case 52: // BVS
        case 53: // BCC
        case 54: // BCS

            // These may fall through, so they are BRANCH rather than jumps; the target uses the
            // same formula as BR.
            target.value = (short) (addr + 2 + (byte)insn*2);
            return InsnClass.BRANCH;

        case 12: // JMP
            // Only @#n and relative operands give a destination that can be read from memory;
            // every other mode depends on register contents at run time.
            if (((insn) & 077) == 037) { // @#nnnnnn 
                if (mem.readWord(addr + 2, dto, false) == false)
                    return InsnClass.INVALID;
                target.value = dto.value;
                return InsnClass.DIRECTJUMP;
            }
            if (((insn) & 077) == 067) { // nnnnnn
                if (mem.readWord(addr + 2, dto, false) == false)
                    return InsnClass.INVALID;
                // The relative offset counts from addr+4, the address after the extension word.
                target.value = (short) (addr + 2 + 2 + dto.value);
                return InsnClass.DIRECTJUMP;
            }
            return InsnClass.INDIRECTJUMP;

        case 46: // SOB
            // SOB falls through once its counter runs out, hence BRANCH; the target lies twice the
            // 6-bit field behind the next instruction.
            target.value = (short) (addr + 2 - (insn & 077)*2);
            return InsnClass.BRANCH;
        case 24: // JSR
            // Same operand cases as JMP, giving DIRECTCALL or INDIRECTCALL.
            if ((insn & 077) == 037) { // @#nnnnnn 
                if (mem.readWord(addr + 2, dto, false) == false)
                    return InsnClass.INVALID;
                target.value = dto.value;
                return InsnClass.DIRECTCALL;
            }
            if ((insn & 077) == 067) { // nnnnnn
                if (mem.readWord(addr + 2, dto, false) == false)
                    return InsnClass.INVALID;
                target.value = (short) (addr + 2 + 2 + dto.value);
                return InsnClass.DIRECTCALL;
            }
            return InsnClass.INDIRECTCALL;

        case 5: // RTI
        case 9: // RTT
        case 13: // RTS
            return InsnClass.RETURN;
        }
    }

    /**
     * Returns the length in 16-bit words: 1, plus one for each s or d operand in mode 27 or 37
     * (#n, @#n) or in 6r or 7r (indexed and relative). Returns 0 for an unreadable word or an
     * opdec index below 3. For example, MOV #n,X(R1) has source 27 and destination 61, giving 3.
     */
    public static final int length(QBusProxy mem, short addr) {
        QBusReadDTO dto = new QBusReadDTO();
        if (mem.readWord(addr, dto, false) == false) {
            return 0;
        }
        short insn = dto.value;
        int op = K1801VM1.opdec[insn & 0xFFFF];

        // Check command for validity, skip invalid for simlicity.
        if (op < 3)
            return 0;

        int len = 1; // Base length, non-zero

        for (int i=0; i < asmTpl[op].length(); i++) {
            char c = asmTpl[op].charAt(i);
            if (c != '$') {
                continue;
            }
            switch (c = asmTpl[op].charAt(++i)) {
            case 'd':
            case 's':
                int mode;
                if (c == 's')
                    mode = insn >> 6;
                else
                    mode = insn;
                mode &= 077;
                if (mode == 027 || mode == 037) {
                	len++;
                } else if ((mode & 070) == 060 || (mode & 070) == 070) {
                    len++;
                }
                break;
            default:
            	break;
            }
        }
        return len;
    }

    // Not instantiable
    private Disasm() {
    };
}
