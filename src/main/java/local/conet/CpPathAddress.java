package local.conet;

/**
 * Carrier Packet Path Address.
 *
 */
public class CpPathAddress {

   /** IPv4=1 */
   public static final int TYPE_IPV4=1;
   /** IPv6=2 */
   public static final int TYPE_IPV6=2;
   /** Ethernet=3 */
   public static final int TYPE_ETHERNET=3;

   private static final int LENGTH_IPV4=4;
   private static final int LENGTH_IPV6=16;
   private static final int LENGTH_ETHERNET=6;
   

   int type;
   // address is stored in array addr_buf starting at offset addr_off and ending before offset addr_off+addr_len 
   byte[] addr_buf;
   int addr_off;
   int addr_len;
   
   
   /** Inits an CP Path Address from a string representation */
   public CpPathAddress(int type, String addr) {
      this.type=type;
      if (type==TYPE_IPV4) {
         this.addr_buf=ipv4addrToBytes(addr);
         this.addr_off=0;
         this.addr_len=addr_buf.length;
      } // TODO: else
   }

   /** Inits an CP Path Address from an address buffer, starting at offset zero */
   public CpPathAddress(int type, byte[] addr_buf) {
      this.type=type;
      this.addr_buf=addr_buf;
      this.addr_off=0;
      this.addr_len=typeToLength(type);
   }

   /** Inits an CP Path Address from an address buffer, given the offset */
   public CpPathAddress(int type, byte[] addr_buf, int addr_off) {
      this.type=type;
      this.addr_buf=addr_buf;
      this.addr_off=addr_off;
      this.addr_len=typeToLength(type);
   }

   /** Gets the address type */
   public int getType()
      { return type; }
   
   /** Gets the address */
   public byte[] getAddress() {
      if (addr_off==0 && addr_len==addr_buf.length) return addr_buf;
      byte[] addr=new byte[addr_len];
      for (int i=0; i<addr_len; i++) addr[i]=addr_buf[addr_off+i]; 
      return addr;
   }

   /** Gets the address buffer */
   public byte[] getAddressBuffer()
      { return addr_buf; }

   /** Gets the offset of the address in the address buffer */
   public int getAddressOffset()
      { return addr_off; }

   /** Gets the length of the address */
   public int getAddressLength()
      { return addr_len; }

   /** Gets the type and the address as a byte[] */
   public byte[] getBytes() {
      byte[] b=new byte[1+addr_len];
      b[0]=(byte)type;
      for (int i=0; i<addr_len; i++)
         b[1+i]=addr_buf[addr_off+i];
      return b;
   }
   
   /** Gets the length in bytes of the entire address */
   public int getByteLength() {
      return 1+addr_len;
   }

   /** Creates a byte array encoding of the address, and returns the length of the encoding */
   public int toByteArray(byte[] dst, int off) {
      dst[off++]=(byte)type;
      for (int i=0; i<addr_len; i++)
         dst[off++]=addr_buf[addr_off+i];
      return 1+addr_len;
   }

   /** Returns a String representation */
   public String toString() {
      if (type==TYPE_IPV4)
         return bytesToIpv4addr(addr_buf, addr_off);
      else if (type==TYPE_IPV6)
         return null; // TODO to be implemented
      else if (type==TYPE_ETHERNET)
         return null; // TODO to be implemented
      else
         return null;
   }

   /** Parses Path Address buffer <i>addr_buf</i> starting at offset <i>off</i> */
   public static CpPathAddress parseCpPathAddress(byte[] addr_buf, int off) {
      return parseCpPathAddress(addr_buf, off, null);
   }

   /** Parses Path Address buffer <i>addr_buf</i> starting at offset <i>off</i>. If not null, <i>octets_of_the_address</i> is interpreted as an output argument of the function returning the number of bytes parsed from the address_buffer */
   public static CpPathAddress parseCpPathAddress(byte[] addr_buf, int off, int[] octets_of_the_address) {
      int type=addr_buf[off] & 0xFF;
      if (octets_of_the_address!=null && octets_of_the_address.length>0)
         octets_of_the_address[0]=1+typeToLength(addr_buf[off] & 0xFF);
      return new CpPathAddress(type, addr_buf, off+1);
   }

   /** Gets the address length given a certain address type */
   private static int typeToLength(int type) {
      if (type==TYPE_IPV4)
         return LENGTH_IPV4;
      else if (type==TYPE_IPV6)
         return LENGTH_IPV6;
      else if (type==TYPE_ETHERNET)
         return LENGTH_ETHERNET;
      else
         return 0;
   }
   
   /** Converts an IPv4 address string to a byte-array */
   private static byte[] ipv4addrToBytes(String addr) {
      byte[] b=new byte[4];
      int from_i=0;
      for (int i=0; i<3; i++) {
         int to_i=addr.indexOf('.',from_i);
         b[i]=(byte)Integer.parseInt(addr.substring(from_i,to_i));
         from_i=to_i+1;
      }
      b[3]=(byte)Integer.parseInt(addr.substring(from_i));
      return b;
   }
   
   /** Converts a byte array to a IPv4 address string */
   private static String bytesToIpv4addr(byte[] b, int off) {
          return new StringBuffer()
                .append(Integer.toString(uByte(b[off++]))).append(".")
                .append(Integer.toString(uByte(b[off++]))).append(".")
                .append(Integer.toString(uByte(b[off++]))).append(".")
                .append(Integer.toString(uByte(b[off])))
                .toString();
   }
   
   /** Converts a byte to unsigned int */
   private static int uByte(byte b) {
          return b & 0xFF;
   }

}
