/*
 * Holds an ordered list of CpPathAddress entries and a pointer into it, and converts them to and
 * from a byte encoding. The encoding starts with a 2-byte header (count under 128) or a 4-byte
 * header with the top bit set, followed by each address as a type byte plus its bytes.
 * getByteLength and toByteArray must agree on this size, because getBytes allocates with one and
 * fills with the other. parseCpPathState reads the same layout back and returns null on any length
 * error.
 */
package local.conet;

import java.util.Vector;

/**
 * Carrier Packet Path State.
 *
 */
public class CpPathState {

   /**
    * Raw Vector whose elements are cast to CpPathAddress when read, so only CpPathAddress objects
    * may be added.
    */
   Vector addresses;
   int pointer;

   
   public CpPathState() {
      addresses=new Vector();
      pointer=0;
   }

   /**
    * Keeps the caller's Vector itself, so addAddress also changes that Vector.
    */
   public CpPathState(Vector addresses, int pointer) {
      this.addresses=addresses;
      this.pointer=pointer;
   }
   
   public void addAddress(CpPathAddress addr)
      { addresses.addElement(addr); }

   public Vector getAddresses()
      { return addresses; }

   public int getPointer()
      { return pointer; }
   
   public void setPointer(int pointer)
      { this.pointer=pointer; }

   /** Gets the entire path state as a byte[] */
   public byte[] getBytes() {
      byte[] dst=new byte[getByteLength()];
      toByteArray(dst, 0);
      return dst;
   }
   
   /** Gets the length in bytes of the entire path state */
   public int getByteLength() {
      int blen=0;
      for (int i=0; i<addresses.size(); i++)
         blen+=1+((CpPathAddress)addresses.elementAt(i)).getAddressLength();
      // Each address takes 1 type byte plus its length, plus the 2- or 4-byte header. Example: two
      // IPv4 addresses give 2*(1+4)+2 = 12.
      return blen+((addresses.size()<128)?2:4);
   }

   /** Creates a byte array encoding of the path state, and returns the length of the encoding */
   public int toByteArray(byte[] dst, int off) {
      int len=0;
      // In the short form the count fits in 7 bits with the top bit 0, and only the low 8 bits of
      // pointer are kept.
      if (addresses.size()<128) {
         dst[off+0]=(byte)addresses.size();
         dst[off+1]=(byte)(pointer&0xFF);
         len+=2;
      }
      else {
         // The long form sets the top bit as a flag and stores count in 15 bits and pointer in 16
         // bits. Example: 200 addresses give 0x80 0xC8.
         dst[off+0]=(byte)(((addresses.size()>>8)&0xFF)|0x80);
         dst[off+1]=(byte)(addresses.size()&0xFF);
         dst[off+2]=(byte)((pointer>>8)&0xFF);
         dst[off+3]=(byte)(pointer&0xFF);
         len+=4;
      }
      for (int i=0; i<addresses.size(); i++)
         len+=((CpPathAddress)addresses.elementAt(i)).toByteArray(dst, off+len);
      return len;
   }

   /** Returns a String representation */
   public String toString() {
      StringBuffer s=new StringBuffer();
      s.append('{').append(pointer);
      for (int i=0; i<addresses.size(); i++)
         s.append(',').append(((CpPathAddress)addresses.elementAt(i)).toString());
      s.append('}');
      return s.toString();
   }

   /** Parses Path State buffer <i>src</i> starting at offset <i>off</i> */
   public static CpPathState parseCpPathState(byte[] src, int off) {
      int count;
      int ptr;
      // At least the 2-byte short header must be present before the flag bit is read.
      if (src==null || off<0 || off+2>src.length) {
         System.err.println("ERROR: CpPathState: parseCpPathState(): Path State length error.");
         return null;
      }
      if ((src[off]&0x80)==0) {
         // The top bit is 0 here, so the signed byte gives a count of 0 to 127.
         count=src[off++];
         ptr=src[off++]&0xFF;
      }
      else {
         if (off+4>src.length) {
            System.err.println("ERROR: CpPathState: parseCpPathState(): Path State length error.");
            return null;
         }
         // 0x7F strips the long-form flag from the high count byte.
         count=((src[off++]&0x7F)<<8)+(src[off++]&0xFF);
         ptr=((src[off++]&0xFF)<<8)+(src[off++]&0xFF);
      }
      Vector addresses=new Vector();  
      for (int i=0; i<count; i++) {
         // Each entry needs at least its type byte before parseCpPathAddress reads it.
         if (off>=src.length) {
            System.err.println("ERROR: CpPathState: parseCpPathState(): Path State length error.");
            return null;
         }
         int[] noa=new int[1];
         CpPathAddress addr=CpPathAddress.parseCpPathAddress(src,off,noa);
         // The entry size (1 plus the length for its type) is checked only after parsing. This
         // works because parsing stores just the buffer and offset without reading the address
         // bytes.
         if (off+noa[0]>src.length) {
            System.err.println("ERROR: CpPathState: parseCpPathState(): Path State length error.");
            return null;
         }
         addresses.addElement(addr);
         off+=noa[0];
      }
      // ptr is not compared with count, so any pointer value is accepted.
      return new CpPathState(addresses,ptr);
   }

}
