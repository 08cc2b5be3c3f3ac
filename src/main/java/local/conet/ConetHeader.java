/*
 * Holds the fields of a CONET header (packet type, C-flag, DST byte, ICN-ID and an optional CSN)
 * and converts them to and from an IPv4 option. toIPv4Option writes option type, option length, a
 * packed flags byte, DST, an optional ICN-ID length byte, the ICN-ID and an optional CSN, then
 * pads to a multiple of 4 bytes. parseConetIPv4Option reads that layout back, bounds-checking each
 * field and returning null with an error message on failure. The CSN uses a prefix variable-length
 * code: csnToByteArray encodes it, csnLength finds its size from the first byte, and csnToLong
 * decodes it.
 */
package local.conet;

/**
 * CONET header.
 *
 */
public class ConetHeader {

   /**
    * Option type byte written first by toIPv4Option; parseConetIPv4Option rejects any option whose
    * first byte differs from it.
    */
   public static int IP4_OPT_TYPE_CONET=0x9b;

   /** CI-U packet type: Interest packet */
   public static final int CIU_INTEREST=1;
   /** CI-U packet type: Data packet */
   public static final int CIU_NDATA=2;
   /** ICN-ID Length: 16 bytes (fixed) */
   protected static final int ICNID_LL_16B=0;
   /** ICN-ID Length: variable (1-byte integer on 2 bytes) */
   protected static final int ICNID_LL_VAR=2;
   /**
    * Each MASK selects the leading bits of a CSN's first byte that identify its encoded length,
    * and the matching PREFIX is their required value: 0 for 1 byte, 10 for 2, 110 for 3 and 1110
    * for 4.
    */
   private static final byte CSN_1B_MASK = (byte) 0x80;
   private static final byte CSN_1B_PREFIX = (byte) 0x00;
   private static final byte CSN_2B_MASK = (byte) 0xc0;
   private static final byte CSN_2B_PREFIX = (byte) 0x80;
   private static final byte CSN_3B_MASK = (byte) 0xe0;
   private static final byte CSN_3B_PREFIX = (byte) 0xc0;
   private static final byte CSN_4B_MASK = (byte) 0xf0;
   private static final byte CSN_4B_PREFIX = (byte) 0xe0;
   /**
    * The 5- and 6-byte forms compare the whole first byte, so that byte carries no value bits and
    * the number sits entirely in the bytes that follow.
    */
   private static final byte CSN_5B_MASK = (byte) 0xff;
   private static final byte CSN_5B_PREFIX = (byte) 0xf0;
   private static final byte CSN_6B_MASK = (byte) 0xff;
   private static final byte CSN_6B_PREFIX = (byte) 0xf1;

   int type;
   boolean ci=false;
   int dst=0;
   byte[] icn_id;
   /**
    * -1 means no CSN: toIPv4Option writes CSN bytes and sets the CSN flag only when csn is 0 or
    * more, and the parser leaves -1 when the flag is clear.
    */
   long csn=-1;

   public ConetHeader(int type, byte[] icn_id) {
      this.type=type;
      this.icn_id=icn_id;
   }
   
   public ConetHeader(int type, byte[] icn_id, boolean ci, int dst, long csn) {
      this.type=type;
      this.icn_id=icn_id;
      this.ci=ci;
      this.dst=dst;
      this.csn=csn;
   }
    
   public int getType()
      { return type; }

   public byte[] getIcnId()
      { return icn_id; }

   public void setDst(int dst)
      { this.dst=dst; }
   
   public int getDst()
      { return dst; }
   
   /** Sets the C-flag */
   public void setC(boolean ci)
      { this.ci=ci; }
   
   /** Gets the C-flag */
   public boolean getC()
      { return ci; }
   
   public void setCsn(long csn)
      { this.csn=csn; }
   
   public long getCsn()
      { return csn; }
   
   /**
    * The length is 4 fixed bytes plus the ICN-ID, plus one length byte for a non-16-byte ICN-ID,
    * plus the CSN bytes, rounded up to a multiple of 4. Example: a 5-byte ICN-ID and no CSN give
    * len=10 and opt_len=((9)/4+1)*4=12, so two NOP padding bytes are appended.
    */
   public byte[] toIPv4Option() {
      // length of mandatory fields
      int len=1+1+1+1+icn_id.length;
      // ICN-ID-LL
      int ll=(icn_id.length==16)?ICNID_LL_16B:ICNID_LL_VAR;
      // Any ICN-ID length other than 16 uses the variable form, which stores the length in one
      // extra byte.
      if (ll!=ICNID_LL_16B)
         len+=1;
      // CSN-Bytes
      byte[] b_csn = null;
      if (csn>=0) {
         // Example: a CSN of 300 encodes to 2 bytes, 0x81 0x2C.
         b_csn=csnToByteArray(csn);
         len+=b_csn.length;
      }
      // padding to option words of 4 bytes
      int opt_len=((len-1)/4+1)*4;
      // create IPv4 option
      byte[] b=new byte[opt_len];
      // pos is the next write index; each field advances it. The first byte packs type into bits
      // 7-5, ICN-ID-LL into bits 4-3, CSN presence into bit 2 and the C-flag into bit 1, so type
      // must fit in 3 bits.
      int pos=0;
      // type
      b[pos++]=(byte)IP4_OPT_TYPE_CONET;
      // opt_len
      b[pos++]=(byte)opt_len;
      // first byte
      b[pos++]=(byte)(
           type << 5
         | ll   << 3  // ICN-ID-LL
         | ((b_csn!=null)?0x4:0x0)   // CSN-Bytes
         | ((ci)?0x2:0x0)    // c-Flag
      );
      // DST
      b[pos++]=(byte)(dst);
      // ICN-ID-Bytes-Length
      if (ll==ICNID_LL_VAR)
         b[pos++]=(byte)(icn_id.length);
      // ICN-ID-Bytes
      pos+=copyBytes(icn_id, 0, b, pos, icn_id.length);
      // CSN-Bytes
      if (b_csn!=null) 
         pos+=copyBytes(b_csn, 0, b, pos, b_csn.length);
      // padding with NOP (1) bytes
      while (pos<opt_len)
         b[pos++]=1;
      // ConetPacket passes this array to setOptions, so it forms the packet's whole IPv4 options
      // area.
      return b;
   }

   /**
    * Reads the layout written by toIPv4Option from src[off..off+len). Every failed check prints an
    * error and returns null rather than throwing, so callers must test for null.
    */
   public static ConetHeader parseConetIPv4Option(byte[] src, int off, int len) {
      // The long cast keeps off+len from overflowing int before it is compared with the array
      // length.
      if (src==null || off<0 || len<4 || (long)off+len>src.length) {
         System.err.println("ERROR: ConetHeader: parseConetIPv4Option(): CONET IPv4 option length error.");
         return null;
      }
      if (src[off+0]!=(byte)IP4_OPT_TYPE_CONET) {
         System.err.println("ERROR: ConetHeader: parseConetIPv4Option(): No CONET IPv4 option type.");
         return null;
      }
      // The option's own length byte must equal len exactly, so callers must pass the whole option
      // length, padding included.
      if (src[off+1]!=len) {
         System.err.println("ERROR: ConetHeader: parseConetIPv4Option(): CONET IPv4 option length error.");
         return null;
      }
      // first byte
      int type=(src[off+2]>>5)&0x7;
      // Only ICN-ID-LL 0 means a fixed 16-byte ICN-ID; every other value, including 1 and 3, is
      // read as the variable form with a length byte.
      int ll=(src[off+2]>>3)&0x3;
      int csn=(src[off+2]>>2)&0x1;
      boolean ci=((src[off+2]>>1)&0x1)==1;
      // DST
      int dst=src[off+3] & 0xFF;
      int pos=off+4;
      int end=off+len;
      // ICN-ID-Length
      byte[] icn_id=null;
      if (ll==ICNID_LL_16B)
         icn_id=new byte[16];
      else {
         // The variable form needs one more byte, the ICN-ID length, inside the option.
         if (pos>=end) {
            System.err.println("ERROR: ConetHeader: parseConetIPv4Option(): CONET IPv4 option length error.");
            return null;
         }
         // The length byte is read unsigned, so ICN-IDs of 0 to 255 bytes are accepted.
         icn_id=new byte[src[pos++] & 0xFF];
      }
      // Rejects an ICN-ID that would run past the end of the option.
      if (pos+icn_id.length>end) {
         System.err.println("ERROR: ConetHeader: parseConetIPv4Option(): CONET IPv4 option length error.");
         return null;
      }
      // ICN-ID-Bytes
      pos+=copyBytes(src, pos, icn_id, 0, icn_id.length);
      // CSN-Bytes
      long lng_csn=-1;
      if (csn==1) {
         // csnLength reads the CSN size from its first byte, so the first byte's presence is
         // checked before the whole CSN is checked against end.
         if (pos>=end || pos+csnLength(src[pos])>end) {
            System.err.println("ERROR: ConetHeader: parseConetIPv4Option(): CONET IPv4 option length error.");
            return null;
         }
         // pos is not advanced past the CSN because nothing is read after it; bytes left before
         // end, such as NOP padding, are ignored.
         lng_csn = csnToLong(src, pos);
      }
      // build ConetHeader
      ConetHeader h=new ConetHeader(type, icn_id);
      h.ci=ci;
      h.dst=dst;
      h.csn=lng_csn;
      return h;
   }

   /** Encodes a long value into a CONET variable-length encoded byte array
     * @param value the value to be encoded
     * @return the byte array that encodes the value */
   static byte[] csnToByteArray(long value) {
      byte[] b=null;
      // Values under 2^7 fit in one byte with the top bit 0. A negative value also takes this
      // branch, but toIPv4Option never passes one.
      if (value<128L) { // 2^7
         b=new byte[1];
         b[0] = (byte)value;
      }
      else if (value<16384L) { // 2^14
         b=new byte[2];
         // Writes the value big-endian, then ORs the length prefix into the top bits, which are
         // zero because of the range check. Example: 300 = 0x012C gives 0x01 0x2C, then 0x81 0x2C.
         for (int i=0; i<b.length; i++) b[b.length-i-1]=(byte)((value >> (8*i)) & 0x0FFL); // higher bytes first
         b[0] |= CSN_2B_PREFIX; // 2-byte prefix
      }
      else if (value<2097152L) { // 2^21
         b=new byte[3];
         for (int i=0; i<b.length; i++) b[b.length-i-1]=(byte)((value >> (8*i)) & 0x0FFL); // higher bytes first
         b[0] |= CSN_3B_PREFIX; // 3-byte prefix
      }
      else if (value<268435456L) { // 2^28
         b=new byte[4];
         for (int i=0; i<b.length; i++) b[b.length-i-1]=(byte)((value >> (8*i)) & 0x0FFL); // higher bytes first
         b[0] |= CSN_4B_PREFIX; // 4-byte prefix
      }
      else if (value<4294967296L) { // 2^32
         // Here the top byte of the 5 is always zero, so after the OR it equals 0xf0 and the
         // 32-bit value fills the other four bytes.
         b=new byte[5];
         for (int i=0; i<b.length; i++) b[b.length-i-1]=(byte)((value >> (8*i)) & 0x0FFL); // higher bytes first
         b[0] |= CSN_5B_PREFIX; // 5-byte prefix
      }
      else if (value<1099511627776L) { // 2^40
         b=new byte[6];
         for (int i=0; i<b.length; i++) b[b.length-i-1]=(byte)((value >> (8*i)) & 0x0FFL); // higher bytes first
         b[0] |= CSN_6B_PREFIX; // 6-byte prefix
      }
      // Values of 2^40 or more match no branch and leave b null.
      return b;
   }

   /** Gets the number of bytes of a CONET variable-length encoded value, given its first byte */
   static int csnLength(byte first) {
      // Tests run from shortest to longest so each first byte matches the most specific prefix,
      // e.g. 0x81 matches the 2-byte test, not a longer one.
      if ((first & CSN_1B_MASK)==CSN_1B_PREFIX) return 1;
      else if ((first & CSN_2B_MASK)==CSN_2B_PREFIX) return 2;
      else if ((first & CSN_3B_MASK)==CSN_3B_PREFIX) return 3;
      else if ((first & CSN_4B_MASK)==CSN_4B_PREFIX) return 4;
      else if ((first & CSN_5B_MASK)==CSN_5B_PREFIX) return 5;
      else if ((first & CSN_6B_MASK)==CSN_6B_PREFIX) return 6;
      // First bytes that match no prefix (0xf2 to 0xff) are counted as one byte.
      return 1;
   }

   static long csnToLong(byte[] src, int offset) {
      // Stays -1 when the first byte matches no prefix.
      long value=-1L;
      if ((src[offset] & CSN_1B_MASK)==CSN_1B_PREFIX) {
         // The top bit is 0 here, so the signed byte is already 0 to 127.
         value = src[offset];
      }
      else if ((src[offset] & CSN_2B_MASK)==CSN_2B_PREFIX) {
         int len=2;
         // Clears the prefix bits of the first byte, then adds each following byte big-endian.
         // Example: 0x81 0x2C gives (0x01<<8)+0x2C = 300.
         value = (long)(src[offset] & ~CSN_2B_MASK & 0x00FF) << (len-1)*8;
         for (int i=1; i<len; i++)
            value += ((long)(src[offset+i] & 0x00FF)) << (len-i-1)*8;
      }
      else if ((src[offset] & CSN_3B_MASK)==CSN_3B_PREFIX) {
         int len=3;
         value = (long)(src[offset] & ~CSN_3B_MASK & 0x00FF) << (len-1)*8;
         for (int i=1; i<len; i++)
            value += ((long)(src[offset+i] & 0x00FF)) << (len-i-1)*8;
      }
      else if ((src[offset] & CSN_4B_MASK)==CSN_4B_PREFIX) {
         int len=4;
         value = (long)(src[offset] & ~CSN_4B_MASK & 0x00FF) << (len-1)*8;
         for (int i=1; i<len; i++)
            value += ((long)(src[offset+i] & 0x00FF)) << (len-i-1)*8;
      }
      else if ((src[offset] & CSN_5B_MASK)==CSN_5B_PREFIX) {
         int len=5;
         // The mask clears all of the first byte, so the value comes from the next four bytes
         // only.
         value = (long)(src[offset] & ~CSN_5B_MASK & 0x00FF) << (len-1)*8;
         for (int i=1; i<len; i++)
            value += ((long)(src[offset+i] & 0x00FF)) << (len-i-1)*8;
      }
      else if ((src[offset] & CSN_6B_MASK)==CSN_6B_PREFIX) {
         int len=6;
         value = (long)(src[offset] & ~CSN_6B_MASK & 0x00FF) << (len-1)*8;
         for (int i=1; i<len; i++)
            value += ((long)(src[offset+i] & 0x00FF)) << (len-i-1)*8;
      }
      return value;
   }

   /** Copies a source byte array into a destination byte array. */
   static int copyBytes(byte[] src, int src_offset, byte[] dest, int dest_offset, int len) {
      // Returns len so callers can add it straight to their write or read position; indexes are
      // not checked here.
      for (int i=0; i<len; i++)
         dest[dest_offset+i]=src[src_offset+i];
      return len;
   }
}
