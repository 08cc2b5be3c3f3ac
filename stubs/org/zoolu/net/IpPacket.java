/*
 * Stand-in for the outside library org.zoolu.net, which can't be had here:
 * an IPv4 packet, with only the members that this project calls.
 */
package org.zoolu.net;

/**
 * IPv4 packet: source and destination addresses, IPv4 options and data.
 * Options and data are kept as a buffer, an offset and a length.
 */
public class IpPacket {

   String src_addr;
   String dest_addr;
   byte[] opt_buf=null;
   int opt_off=0;
   int opt_len=0;
   byte[] data_buf;
   int data_off;
   int data_len;


   public IpPacket(byte[] data) {
      this(data,0,data.length,null,null);
   }

   public IpPacket(byte[] buf, int off, int len, String src_addr, String dest_addr) {
      this.data_buf=buf;
      this.data_off=off;
      this.data_len=len;
      this.src_addr=src_addr;
      this.dest_addr=dest_addr;
   }

   public void setOptions(byte[] opts) {
      setOptions(opts,0,opts.length);
   }

   public void setOptions(byte[] buf, int off, int len) {
      this.opt_buf=buf;
      this.opt_off=off;
      this.opt_len=len;
   }

   public byte[] getOptionsBuffer()
      { return opt_buf; }

   public int getOptionsOffset()
      { return opt_off; }

   public int getOptionsLength()
      { return opt_len; }

   public byte[] getDataBuffer()
      { return data_buf; }

   public int getDataOffset()
      { return data_off; }

   public int getDataLength()
      { return data_len; }

   public String getSourceAddress()
      { return src_addr; }

   public String getDestAddress()
      { return dest_addr; }

   public void setDestAddress(String dest_addr)
      { this.dest_addr=dest_addr; }
}
