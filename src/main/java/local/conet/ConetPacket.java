/*
 * Builds IPv4 packets, using the org.zoolu.net IpPacket class, that carry a CONET header as their
 * IPv4 options. Two constructors encode a ConetHeader through toIPv4Option and set it as the
 * options. The third rebuilds a packet from an existing IpPacket's data, addresses and options.
 * getConetHeader parses the options back into a header, and toString prints addresses, options and
 * data in hex.
 */
package local.conet;

import org.zoolu.net.IpPacket;

/**
 * CONET packet.
 *
 */
public class ConetPacket extends IpPacket {
   
   public static int PROTO=0xFE;

   public ConetPacket(ConetHeader conet_header, byte[] payload) {
      super(payload);
      // The header is encoded once here, so later changes to the ConetHeader object do not change
      // the packet's options.
      setOptions(conet_header.toIPv4Option());
   }
   
   public ConetPacket(ConetHeader conet_header, byte[] payload, String src_addr, String dest_addr) {
      super(payload,0,payload.length,src_addr,dest_addr);
      setOptions(conet_header.toIPv4Option());
   }

   public ConetPacket(IpPacket src_ip) {
      // Takes the source packet's buffers with their offsets and lengths, so only its data region
      // and options region are carried over.
      super(src_ip.getDataBuffer(),src_ip.getDataOffset(),src_ip.getDataLength(),src_ip.getSourceAddress(),src_ip.getDestAddress());
      setOptions(src_ip.getOptionsBuffer(),src_ip.getOptionsOffset(),src_ip.getOptionsLength());
   }

   public ConetHeader getConetHeader() {
      if (getOptionsBuffer()==null) {
         System.err.println("ERROR: ConetPacket: getConetHeader(): No IPv4 options found.");
         return null;
      }
      // The whole options area is parsed as one CONET option starting at the options offset, so
      // the parse fails (null) if any other option precedes it or shares the area.
      return ConetHeader.parseConetIPv4Option(getOptionsBuffer(), getOptionsOffset(), getOptionsLength());
   }

   public String toString() {
       return new StringBuffer().append("{").append(getSourceAddress()).append(",").append(getDestAddress()).append(",").append(asHex(getOptionsBuffer(), getOptionsOffset(), getOptionsLength())).append(",").append(asHex(getDataBuffer(), getDataOffset(), getDataLength())).append("}").toString();
   }

   /**
    * Writes two lowercase hex digits per byte. The mask after >>> removes the sign-extended bits,
    * so 0x9b gives "9b".
    */
   private static String asHex(byte[] buf, int offset, int len) {
      StringBuffer b=new StringBuffer();
      int end=offset+len;
      for (int i=offset; i<end; i++) {
         int hi = (buf[i] >>> 4) & 0x0F;
         b.append(Integer.toHexString(hi));
         int lo = buf[i] & 0x0F;
         b.append(Integer.toHexString(lo));
      }
      return b.toString();
   }
}
